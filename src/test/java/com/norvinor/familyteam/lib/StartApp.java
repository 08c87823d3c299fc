package com.norvinor.familyteam.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app's launcher screen in its host against the server stand-in on this
 * machine; logs in and prints what the home screen shows. Run on its own, not among the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Host {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity login = start((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch);
        type(login, R.id.email, "mum@example.org");
        type(login, R.id.password, "secret");
        click(login.findViewById(R.id.btn_login));

        Intent next = shadowOf(login).getNextStartedActivity();
        Activity home = start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
        System.out.println(home.getClass().getSimpleName() + " shows: " + texts(home.getWindow().getDecorView()));
    }
}
