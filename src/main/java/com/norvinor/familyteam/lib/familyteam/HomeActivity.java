/*
 * Home screen with three buttons that open the team, task and prize screens.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.norvinor.familyteam.lib.R;

/**
 * Opens the team, the tasks and the prizes.
 */
public class HomeActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        open(R.id.btn_team, TeamActivity.class);
        open(R.id.btn_tasks, TasksActivity.class);
        open(R.id.btn_prizes, PrizesActivity.class);
    }

    /**
     * Wires the button so that a tap starts screen from the application context, with no extras
     * and no result expected.
     */
    private void open(int button, final Class<?> screen) {
        findViewById(button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }
}
