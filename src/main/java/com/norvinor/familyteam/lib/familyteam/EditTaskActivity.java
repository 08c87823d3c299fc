/*
 * Shows the planning screen for the task named by the task_id extra, inside a DetailTaskFragment.
 * onCreate adds the fragment on first creation, or finds the one the fragment manager restored.
 * onPostCreate then hands that fragment the task from the cache and whether the screen counts as
 * large.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;

/**
 * Plans the task of task_id: DetailTaskFragment shows one row of days per avatar.
 */
public class EditTaskActivity extends ActionBarActivity {

    DetailTaskFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_task);
        if (savedInstanceState == null) {
            fragment = new DetailTaskFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        } else {
            fragment = (DetailTaskFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * The fragment's view exists once onStart has run the fragment transaction.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // This is true when the shorter side exceeds 720 dp. A 1200 x 1920 px screen at density
        // 1.5 gives 800 and counts as ten-inch, while a 1080 x 1920 px screen at 3.0 gives 360 and
        // does not.
        boolean ten_inch = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density > 720;

        fragment.change_calendar(ten_inch,
                new HelperMethods(this).gettaskById(getIntent().getStringExtra("task_id")), this);
    }
}
