/*
 * Lets the user edit the server address that each server call reads from preferences before it
 * connects. The field starts from the saved address, or from the server_url string when none is
 * saved. Saving stores the text, confirms it with a toast and closes the screen.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;

/**
 * The app's one setting: the server's address, kept in preferences under "server".
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final HelperMethods helper = new HelperMethods(this);
        final EditText address = (EditText) findViewById(R.id.server_address);
        String server = helper.readPreferences("server");
        address.setText(server == null ? getString(R.string.server_url) : server);

        findViewById(R.id.btn_save_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed, and the next server call picks it up because the
                // address is read anew on each post.
                helper.savePreferences(address.getText().toString(), "server");
                helper.toastText(getString(R.string.saved));
                finish();
            }
        });
    }
}
