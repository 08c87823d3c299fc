/*
 * Launcher screen: the login button checks that both fields are filled, then posts them to the
 * server on a background task. On success HelperHttpRequest has already saved the access token, so
 * this screen opens home and closes itself. Otherwise a toast reports the failure.
 */
package com.norvinor.familyteam.lib.familyteam;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.norvinor.familyteam.lib.R;
import com.norvinor.familyteam.lib.helpers.HelperMethods;
import com.norvinor.familyteam.lib.httpRequest.HelperHttpRequest;

/**
 * The launcher: email and password give the access token, then the home screen.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText email = (EditText) findViewById(R.id.email);
        final EditText password = (EditText) findViewById(R.id.password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields never reach the server; a toast asks the user to fill them instead.
                if (email.getText().length() == 0 || password.getText().length() == 0) {
                    new HelperMethods(LoginActivity.this).toastText(getResources().getString(R.string.fill_fields));
                } else {
                    new login().execute(email.getText().toString(), password.getText().toString());
                }
            }
        });
    }

    private class login extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return new HelperHttpRequest(getApplicationContext()).login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // login returns a plain boolean, so the boxed result here is never null.
            if (success) {
                startActivity(new Intent(getApplicationContext(), HomeActivity.class));
                // Finishing removes the login screen, so pressing back from home does not return
                // to it.
                finish();
            } else {
                new HelperMethods(LoginActivity.this).toastText(getResources().getString(R.string.login_failed));
            }
        }
    }
}
