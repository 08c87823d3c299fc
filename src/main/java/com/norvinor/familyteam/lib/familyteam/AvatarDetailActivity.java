/*
 * Shows one avatar, whose id arrives as the avatar_id extra and is passed on to every screen it
 * opens. The edit, week and goal buttons each start their screen with that id, and only the goal
 * screen is started for a result. On first creation a background task asks the server for today's
 * validation. When an answer comes back, a ValidationFragment built from it is added to the
 * container.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

import org.json.JSONObject;

/**
 * One avatar: opens its edit, week and goal screens and shows today's validation for it.
 */
public class AvatarDetailActivity extends ActionBarActivity {

    private static final int CHOOSE_GOAL = 1;

    String avatar_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_detail);
        avatar_id = getIntent().getStringExtra("avatar_id");

        open(R.id.btn_edit_avatar, EditAvatar.class, false);
        open(R.id.btn_my_week, MyWeekActivity.class, false);
        open(R.id.btn_choose_goal, ChooseGoal.class, true);

        // The validation is fetched only on first creation, so a rebuilt screen does not fetch it
        // and add another ValidationFragment.
        if (savedInstanceState == null) {
            new getValidation().execute(avatar_id);
        }
    }

    private void open(int button, final Class<?> screen, final boolean forResult) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), screen);
                i.putExtra("avatar_id", avatar_id);
                if (forResult) {
                    startActivityForResult(i, CHOOSE_GOAL);
                } else {
                    startActivity(i);
                }
            }
        });
    }

    private class getValidation extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            return new HelperHttpRequest(getApplicationContext()).getValidation(params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result means the server gave no answer, so nothing is shown, and a screen
            // that is already finishing gets no fragment transaction.
            if (result != null && !isFinishing()) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new ValidationFragment(result, AvatarDetailActivity.this))
                        .commit();
            }
        }
    }
}
