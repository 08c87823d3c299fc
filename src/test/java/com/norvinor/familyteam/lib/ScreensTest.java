package com.norvinor.familyteam.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.norvinor.familyteam.lib.familyteam.HomeActivity;
import com.norvinor.familyteam.lib.familyteam.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends Host {

    @Test
    public void logInKeepsTheTokenAndOpensHome() {
        LoginActivity login = start(LoginActivity.class);
        click(login.findViewById(R.id.btn_login));
        assertEquals(app.getString(R.string.fill_fields), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.email)).setText("mum@example.org");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        click(login.findViewById(R.id.btn_login));
        assertNotNull(helper.readPreferences("access_token"));
        assertEquals(HomeActivity.class.getName(), next(login).getComponent().getClassName());
    }
}
