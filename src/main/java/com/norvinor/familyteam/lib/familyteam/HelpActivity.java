/*
 * Shows the help layout and does nothing more.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.norvinor.familyteam.lib.R;

/**
 * The app's help text.
 */
public class HelpActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
