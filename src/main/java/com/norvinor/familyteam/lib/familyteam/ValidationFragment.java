/*
 * Shows one day's check for a single avatar, built from a JSON object with "done", "avatar_id" and
 * "tasks". While the day is not done, the user picks a behaviour face, toggles task icons and
 * sends the choices through a background request; a successful reply opens a reward popup and
 * switches the screen to its completed state. The click listeners, the inner task and the popup
 * share the fields behaviour, tasks_done, rootView, send and the three sound players. The result
 * must be set before onCreateView runs, either by the two-argument constructor or from the saved
 * arguments. CreateTaskDialog relies on rootView, send and myTypeface, which onCreateView sets up.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.Avatar;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.helpers.Prize;
import com.norvinor.familyteam.lib.helpers.RoundedImageView;
import com.norvinor.familyteam.lib.helpers.Task;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationFragment extends Fragment {

    /**
     * The system rebuilds the fragment with this after a recreation; onCreateView then reads the
     * day back from the arguments that the other constructor sets.
     */
    public ValidationFragment() {
    }

    /**
     * Keeps result and context for onCreateView and also stores result as a string in the
     * arguments. The screen size in dp decides ten_inch; for example, 1600x2560 px at density 2
     * gives 800x1280 dp, so the smallest side is 800 and ten_inch is true. A smallest side of 600
     * dp or less leaves the default false.
     */
    public ValidationFragment(JSONObject result, Context context)
    {
        this.result = result;
        this.context = context;
        Bundle arguments = new Bundle();
        // result must not be null here, because toString is called on it at once.
        arguments.putString("result", result.toString());
        setArguments(arguments);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // widthPixels later sizes every task icon and its margin as a percentage, so the grid
        // scales with this value.
        widthPixels = metrics.widthPixels;
        heightPixels = metrics.heightPixels;

        float scaleFactor = metrics.density;
        float widthDp = widthPixels / scaleFactor;
        float heightDp = heightPixels / scaleFactor;
        float smallestWidth = Math.min(widthDp, heightDp);

        if (smallestWidth > 720) {
            ten_inch = true;
        }
        //Configurariones para tabletas de 7 pulgadas
        else if (smallestWidth > 600) {
            ten_inch = false;
        }

    }
    /**
     * A new popup is created for each successful save; show_badges reads it.
     */
    Dialog task_popup;
    JSONObject result;
    Context context;
    private String date;
    /**
     * Stays null until a face is tapped, then holds 1 (bad), 2 (so-so) or 3 (well); the send
     * button refuses to submit while it is null.
     */
    private Integer behaviour;
    private Avatar avatar;
    /**
     * Holds the ids of tasks tapped on in this view, in tap order; it starts empty whatever each
     * task's own "done" flag says.
     */
    private ArrayList<Integer> tasks_done = new ArrayList<>();
    /**
     * Index i of images and of text_views matches entry i of the "tasks" array, so later items can
     * be placed relative to earlier ones.
     */
    private ArrayList<ImageView> images = new ArrayList<>();
    private ArrayList<TextView> text_views = new ArrayList<>();
    Typeface myTypeface;
    /**
     * The players are created in onCreateView and released in onDestroyView.
     */
    MediaPlayer pop;
    MediaPlayer flack;
    MediaPlayer magic;
    int widthPixels;
    int heightPixels;
    /**
     * Kept as a field so CreateTaskDialog can switch the screen to its completed state after the
     * reply arrives.
     */
    ViewGroup rootView;
    boolean ten_inch = false;
    Button send;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_validation, container, false);
        final HelperMethods helper = new HelperMethods(getActivity().getApplicationContext());

        Time now = new Time();
        now.setToNow();
        // The submitted date is the device's local day at the time the view was created; it is not
        // read from result.
        date = now.format("%Y-%m-%d");
        myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HVDComicSerifPro.otf");

        pop = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.pop);
        flack = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.flack);
        magic = MediaPlayer.create(getActivity().getApplicationContext(), R.raw.magic);

        final ImageView bad_image = (ImageView) rootView.findViewById(R.id.bad);
        final ImageView soso_image = (ImageView) rootView.findViewById(R.id.soso);
        final ImageView well_image = (ImageView) rootView.findViewById(R.id.well);

        send = (Button) rootView.findViewById(R.id.btn_save);
        TextView bad_text = (TextView) rootView.findViewById(R.id.bad_text);
        TextView well_text = (TextView) rootView.findViewById(R.id.well_text);
        TextView soso_text = (TextView) rootView.findViewById(R.id.soso_text);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        TextView title_2 = (TextView) rootView.findViewById(R.id.title_2);
        TextView title_3 = (TextView) rootView.findViewById(R.id.title_3);
        TextView user_name = (TextView) rootView.findViewById(R.id.user_name);

        bad_text.setTypeface(myTypeface);
        well_text.setTypeface(myTypeface);
        soso_text.setTypeface(myTypeface);
        title.setTypeface(myTypeface);
        title_2.setTypeface(myTypeface);
        title_3.setTypeface(myTypeface);
        user_name.setTypeface(myTypeface);

        try {
            if (result == null) {
                // Rebuilt by the system: the day comes from the arguments, the screen is the new
                // activity.
                result = new JSONObject(getArguments().getString("result"));
                context = getActivity();
                widthPixels = getResources().getDisplayMetrics().widthPixels;
            }
            //Check if data not exist in the day
            Boolean all_done = result.getBoolean("done");
            if(!all_done) {
                // The system click sound is turned off so that only the pop sound plays on tap;
                // the faces and task icons do the same with their own sounds.
                send.setSoundEffectsEnabled(false);
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pop.start();
                        // No request is sent until a face has been chosen; a toast explains why
                        // instead.
                        if(behaviour == null)
                        {
                            Toast.makeText(context, getResources().getString(R.string.must_select), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            // This local JSONObject named send hides the Button field of the same
                            // name inside this block.
                            JSONObject send = new JSONObject();
                            JSONArray send_array = new JSONArray();
                            try {

                                // The avatar is the one the server's answer names, whether or not
                                // this device has it.
                                send.put("date", date);
                                send.put("avatar_id", result.getString("avatar_id"));
                                send.put("behavior", behaviour);
                                // Each tapped id becomes one object; for example, tasks_done [3,
                                // 7] gives [{"activity_id":3},{"activity_id":7}].
                                for (int i = 0; i < tasks_done.size(); i++) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("activity_id", tasks_done.get(i));
                                    send_array.put(i, obj);
                                }
                                send.put("tasks", send_array);
                            } catch (Exception e) {
                            }
                            // The request runs off the main thread; its reply goes to
                            // onPostExecute.
                            new CreatePlanification().execute(send);
                        }
                    }
                });

                bad_image.setSoundEffectsEnabled(false);
                bad_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flack.start();
                        // Each face sets its own behaviour value and resets the other two faces to
                        // their unselected pictures, so only one face ever shows as selected.
                        behaviour = 1;
                        bad_image.setImageResource(R.drawable.ft_cara_mal_selected);
                        soso_image.setImageResource(R.drawable.ft_cara_regular);
                        well_image.setImageResource(R.drawable.ft_cara_bien);
                    }
                });
                soso_image.setSoundEffectsEnabled(false);
                soso_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flack.start();
                        behaviour = 2;
                        bad_image.setImageResource(R.drawable.ft_cara_mal);
                        soso_image.setImageResource(R.drawable.ft_cara_regular_selected);
                        well_image.setImageResource(R.drawable.ft_cara_bien);
                    }
                });
                well_image.setSoundEffectsEnabled(false);
                well_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        flack.start();
                        behaviour = 3;
                        bad_image.setImageResource(R.drawable.ft_cara_mal);
                        soso_image.setImageResource(R.drawable.ft_cara_regular);
                        well_image.setImageResource(R.drawable.ft_cara_bien_selected);
                    }
                });
            }
            else {
                // The done branch removes the listeners and the send button, so nothing on this
                // screen can submit again.
                bad_image.setOnClickListener(null);
                soso_image.setOnClickListener(null);
                well_image.setOnClickListener(null);
                send.setVisibility(View.GONE);

                LinearLayout lc = (LinearLayout) rootView.findViewById(R.id.layout_completed);
                // The same colour and done text are applied by CreateTaskDialog after a save; keep
                // both places in step.
                lc.setBackgroundColor(Color.parseColor("#21997A"));
                TextView done_text = (TextView) rootView.findViewById(R.id.done_text);
                done_text.setVisibility(View.VISIBLE);
                done_text.setTypeface(myTypeface);
            }


            // An avatar that this device does not have gets no name or picture; its tasks still show.
            avatar = helper.getAvatarById(result.getString("avatar_id"));
            user_name.setText(avatar == null ? "" : avatar.getName());

            RoundedImageView user_image = (RoundedImageView) rootView.findViewById(R.id.user_image);
            Uri image_uri = avatar == null ? null : Uri.parse(avatar.getImage());
            // A URI whose text contains "null" anywhere is skipped, and the layout's default
            // picture stays.
            if (image_uri != null && !(image_uri.toString()).contains("null")) {
                try {
                    // The picture is read through the context's content resolver. An IOException
                    // keeps the default picture, but any other exception goes to the outer catch
                    // and stops the task grid from being built.
                    InputStream input = context.getContentResolver().openInputStream(image_uri);
                    BitmapDrawable image = new BitmapDrawable(getResources(), input);
                    input.close();
                    user_image.setImageDrawable(image);
                    user_image.setRotation(avatar.getImage_rotation());
                } catch (IOException ex) {
                }
            }

            JSONArray tasks = result.getJSONArray("tasks");

            RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.container_tasks);

            // This inner layout holds every icon and caption; it sits below title_2 with a 50 px
            // left and top margin and is added to container_tasks only once, after the loop.
            RelativeLayout relativeLayout = new RelativeLayout(getActivity().getApplicationContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, R.id.title_2);
            params.setMargins(50, 50, 0, 0);
            relativeLayout.setLayoutParams(params);
            int pos = 0;
            for (int i = 0; i < tasks.length(); i++) {

                JSONObject task_json = tasks.getJSONObject(i);

                final Task task = helper.gettaskById(task_json.getString("id"));
                int image_id = 0;

                // A done value of 1 picks the "_mini_si" drawable and any other value picks
                // "_mini". getIdentifier returns 0 when no drawable has that name, and the icon is
                // then left blank.
                if (task_json.getInt("done") == 1){
                    image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini_si", "drawable", getActivity().getPackageName());
                }
                else{
                    image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini", "drawable", getActivity().getPackageName());
                }
                // Icons are square at 16% of the screen width, with a left margin of 5%; for
                // example, 1280 px gives 204 px icons and 64 px gaps, so a row of four takes 4 ×
                // (64 + 204) = 1072 px.
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                        (widthPixels * 16 / 100),
                        (widthPixels * 16 / 100)
                );
                int border = (widthPixels * 5 / 100);
                // pos is the column, from 0 to 3; because it goes back to 0 at 4, every fifth item
                // starts a new row.
                if(pos == 4)
                {
                    pos = 0;
                }

                rlp.setMargins(border, 30, 0, 0);
                // Item 0 gets no rules and sits at the top left. For example, item 5 has pos 1, so
                // it goes below caption 1 and to the right of image 4.
                if (i > 0) {
                    if (i - 4 >= 0) {
                        // Item i sits below caption i - 4, the one in its column of the row above.
                        rlp.addRule(RelativeLayout.BELOW, text_views.get(i - 4).getId());
                    }
                    // The first item of a row gets no RIGHT_OF rule and so returns to the left
                    // edge.
                    if (pos != 0) {
                        rlp.addRule(RelativeLayout.RIGHT_OF, images.get(i - 1).getId());
                    }
                }
                ImageView image_up = new ImageView(getActivity().getApplicationContext());
                image_up.setImageResource(image_id);
                // The image ids (i + 1000) and caption ids (i + 2000) let the layout rules refer
                // to earlier items; they stay distinct as long as there are fewer than 1000 tasks.
                image_up.setId(i + 1000);
                image_up.setLayoutParams(rlp);
                // Icons respond to taps only while the day is not done.
                if (!result.getBoolean("done")){
                    image_up.setSoundEffectsEnabled(false);
                    image_up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flack.start();
                            // The task id must be a numeric string, because it is parsed into the
                            // Integer that is sent as activity_id.
                            Integer task_id = Integer.parseInt(task.getId());
                            // Each tap toggles the task: it is taken out of tasks_done with the
                            // plain picture, or added with the "_mini_si" picture.
                            if(tasks_done.contains(task_id))
                            {
                                // task_id is an Integer, so this calls remove(Object) and removes
                                // that value, not the element at index task_id.
                                tasks_done.remove(task_id);
                                int image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini", "drawable", getActivity().getPackageName());
                                ((ImageView)v).setImageResource(image_id);
                            }
                            else
                            {
                                tasks_done.add(task_id);
                                int image_id = getResources().getIdentifier("tarea_" + task.getImage() + "_mini_si", "drawable", getActivity().getPackageName());
                                ((ImageView)v).setImageResource(image_id);
                            }
                        }
                    });
                }
                //Agregar a la lista
                images.add(image_up);
                //Agregar a los hijos
                relativeLayout.addView(image_up);

                TextView txt_name3 = new TextView(context);
                txt_name3.setId(i + 2000);
                txt_name3.setText(task.getName());
                txt_name3.setTypeface(myTypeface);
                txt_name3.setTextSize(16);
                txt_name3.setTextColor(getResources().getColor(R.color.grey_validation));
                txt_name3.setGravity(Gravity.CENTER);
                txt_name3.setMaxLines(2);
                // The caption is as wide as its icon, pinned to the icon's left and right edges
                // and below it, and wraps to at most two lines.
                int txt_param = ((widthPixels * 16 / 100));
                RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(txt_param, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp4.addRule(RelativeLayout.ALIGN_RIGHT, image_up.getId());
                lp4.addRule(RelativeLayout.ALIGN_LEFT, image_up.getId());
                lp4.addRule(RelativeLayout.BELOW, image_up.getId());
                lp4.setMargins(0, 0, 0, 0);
                txt_name3.setLayoutParams(lp4);
                text_views.add(txt_name3);
                relativeLayout.addView(txt_name3);

                // pos advances after the item is placed, so the reset check above sees 4 only at
                // the start of the next row.
                pos++;
            }
            rl.addView(relativeLayout);
        }catch(Exception ex)
        {
            // A missing key or any other failure is only logged, and the partly built view is
            // still returned.
            Log.e("Error validation", ex.toString());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pop.release();
        flack.release();
        magic.release();
    }

    /**
     * Sends the request body built by the send button and passes the server's JSON reply, which
     * may be null, to CreateTaskDialog.
     */
    private class CreatePlanification extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            HelperHttpRequest help = new HelperHttpRequest(context.getApplicationContext());
            // A null reply is treated as failure by CreateTaskDialog.
            JSONObject result = help.createPlanification(params[0]);
            return result;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // A screen left meanwhile shows nothing.
            if (isAdded()) {
                CreateTaskDialog(result);
            }
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onProgressUpdate(Void... values) {
        }

        /**
         * On a null reply only an "Error" toast appears; the send button stays visible, so the
         * user can try again.
         */
        public void CreateTaskDialog(JSONObject result) {
            if (result == null) {
                Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
            } else {
                magic.start();

                // The transparent window background lets the shape of the pop_up_reward layout
                // show through instead of the default dialog frame.
                task_popup = new Dialog(context);
                task_popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
                task_popup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                task_popup.setContentView(R.layout.pop_up_reward);
                Button dialog_btn2 = (Button) task_popup.findViewById(R.id.btn_save);
                dialog_btn2.setSoundEffectsEnabled(false);
                dialog_btn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup's button plays the pop sound and only closes the dialog; the
                        // completed state set below stays.
                        pop.start();
                        task_popup.dismiss();
                    }
                });
                TextView t_points = (TextView) task_popup.findViewById(R.id.points);
                TextView t_name = (TextView) task_popup.findViewById(R.id.title);
                TextView goal = (TextView) task_popup.findViewById(R.id.goal);
                ProgressBar progress_bar = (ProgressBar) task_popup.findViewById(R.id.progressBar);
                HelperMethods helper = new HelperMethods(context);
                // The day is saved, so the fragment is switched to its completed state and cannot
                // submit it again, even where the reward below cannot be read.
                LinearLayout lc = (LinearLayout) rootView.findViewById(R.id.layout_completed);
                lc.setBackgroundColor(Color.parseColor("#21997A"));
                send.setVisibility(View.GONE);
                TextView done_text = (TextView) rootView.findViewById(R.id.done_text);
                done_text.setVisibility(View.VISIBLE);
                done_text.setTypeface(myTypeface);
                try {
                    // Both "tasks" and "new_badges" are required; if either is missing, the catch
                    // below is reached and no dialog is shown.
                    JSONArray tasks_json = result.getJSONArray("tasks");
                    JSONArray badges_json = result.getJSONArray("new_badges");

                    // Points and the avatar id are taken from the first task entry only, so an
                    // empty "tasks" array throws and no dialog appears; the day shows as sent.
                    JSONObject rewards_json = tasks_json.getJSONObject(0).getJSONObject("rewards");
                    String avatar_id = tasks_json.getJSONObject(0).getString("avatar_id");

                    String points = rewards_json.getString("points");

                    // If this device has no avatar with that id, avatar is null and the next line
                    // throws into the catch, so no dialog appears.
                    Avatar avatar = helper.getAvatarById(avatar_id);
                    Prize prize = avatar.getPrize();
                    // The reward is added to the avatar object before progress is worked out; for
                    // example, 30 points plus a reward of 15 gives the 45 used in the example
                    // below, and points must parse as an int.
                    avatar.setPoints(avatar.getPoints() + Integer.parseInt(points));
                    int progress = 0;

                    if (prize != null) {
                        // Integer percentage, for example 45 points toward a 60-point prize gives
                        // 75. A prize worth 0 points is reached at once.
                        progress = prize.getPoints() == 0 ? 100 : (avatar.getPoints() * 100 / avatar.getPrize().getPoints());
                        progress_bar.setProgress(progress);
                        goal.setText(prize.getName());
                    } else {
                        progress_bar.setVisibility(View.INVISIBLE);
                        goal.setText(R.string.no_goal);
                    }
                    t_points.setTypeface(myTypeface);
                    t_points.setText(points);
                    t_name.setTypeface(myTypeface);

                    // Without a prize, progress stays 0, so the popup shows verification_good.
                    if (progress >= 100) {
                        t_name.setText(R.string.goal_completed);
                        RelativeLayout container = (RelativeLayout) task_popup.findViewById(R.id.pop_up_container);
                        container.setBackgroundResource(R.drawable.popup_1);
                    } else {
                        t_name.setText(R.string.verification_good);
                    }

                    // Badges are handed over only when the server sent at least one.
                    if (badges_json.length() != 0) {
                        show_badges(badges_json);
                    }
                    // The dialog is shown only after every text is set, and any exception above
                    // skips it.
                    task_popup.show();
                } catch (Exception e) {
                    Log.e("Error validation", e.toString());
                }
            }
        }

        public void show_badges(JSONArray badges) {
            // task_popup must already hold the pop_up_reward content; CreateTaskDialog calls this
            // only after setContentView.
            RelativeLayout layout1 = (RelativeLayout) task_popup.findViewById(R.id.pop_up_container);
        }
    }
}
