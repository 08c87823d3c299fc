/*
 * Fragment whose change_calendar fills a CustomCalendar with a task's weekly plan. It fetches the
 * plan for the task id through HelperHttpRequest on the calling thread, builds one map per known
 * avatar with image, rotation, id, name and seven day flags, then clears the calendar, adds the
 * content and redraws it. It looks the calendar up through getView(), so it can run only after
 * onCreateView has returned the inflated layout.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.CustomCalendar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.Task;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailTaskFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_edit_detail_task, container, false);

		return rootView;
	}

	public void change_calendar(boolean ten_inch, Task task, Context context) {
		HelperHttpRequest helper = new HelperHttpRequest(getActivity().getApplicationContext());
		HelperMethods helperMethods = new HelperMethods(getActivity().getApplicationContext());

		try {

			JSONObject plan = helper.getPlan(task.getId());

			CustomCalendar calendar = (CustomCalendar) getView().findViewById(R.id.calendar_tasks);

			@SuppressWarnings("unused")
			JSONObject activity = plan.getJSONObject("activity");
			JSONArray tasks = plan.getJSONArray("tasks");

			// The task id must parse as an integer; otherwise the catch shows the failure toast
			// and the calendar is not changed.
			int task_id = Integer.parseInt(task.getId());

			// Builds the mini drawable name from the task image: image "5" looks up tarea_5_mini.
			int image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini",
					"drawable", getActivity().getPackageName());

			ArrayList<HashMap> users = new ArrayList<HashMap>();
			for (int i = 0; i < tasks.length(); i++) {
				HashMap user = new HashMap();

				JSONArray planDays = (JSONArray) tasks.getJSONObject(i).get("plan");
				String avatar_id = tasks.getJSONObject(i).getString("avatar_id");

				// Each entry is read with Boolean.valueOf, so only "true" in any letter case
				// counts; slots past a shorter plan stay null, and a plan with more than seven
				// entries throws into the catch.
				Boolean[] days = new Boolean[7];
				for (int j = 0; j < planDays.length(); j++) {
					days[j] = Boolean.valueOf(planDays.getString(j));
				}

				Drawable user_image = getResources().getDrawable(R.drawable.usuario_generico);

				int rotation = 0;
				Avatar avatar = helperMethods.getAvatarById(avatar_id);

				if (avatar == null) {
					rotation = 0;
				} else {
					rotation = avatar.getImage_rotation();
				}

				// An avatar not found locally gets a null URI; a missing image or one containing
				// "null" keeps the generic user drawable.
				Uri image_uri = (avatar == null) ? null : Uri.parse(avatar.getImage());

				if (image_uri == null || image_uri.toString().contains("null")) {
				} else {
					try {
						InputStream input;

						input = context
								.getContentResolver().openInputStream(image_uri);
						user_image = new BitmapDrawable(getResources(), input);
						input.close();

					} catch (IOException eee) {
						// If the image cannot be opened, the generic drawable stays and the
						// rotation is reset to 0.
						rotation = 0;
					}
				}

				// Only avatars found locally are added, so the calendar may show fewer users than
				// the plan lists.
				if (avatar != null) {
					// The calendar receives the rotation as a string, for example "90".
					user.put("rotate", rotation + "");

					user.put("user_image", user_image);
					user.put("user_id", avatar_id);
					user.put("days", days);
					user.put("name", avatar.getName());
					users.add(user);
				}
			}

			calendar.clear();
			calendar.addContent(task_id, image_id, users);

			calendar.invalidate();
		} catch (Exception eee) {
			// A failed request or an unreadable plan leaves the calendar as it was, and says so.
			helperMethods.toastText(getResources().getString(R.string.loading_failed));
		}

	}

}
