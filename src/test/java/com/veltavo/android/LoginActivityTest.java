/*
 * Signs in through the login form against the running server. Valid credentials start
 * MainActivity, finish the login screen and leave the client holding the current user. A wrong
 * password shows the server's message, starts nothing and leaves the client signed out.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Types both fields and presses login, then settles, so the outcome is on screen before the
     * test reads it. Returns the login screen for those checks.
     */
    private static LoginActivity signIn(String email, String password) {
        LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppRun.settle();
        return login;
    }

    @Test
    public void signingInOpensTheMainScreenSignedIn() {
        LoginActivity login = signIn("sam@veltavo.example", "sam12345");

        // Only the component of the started intent is compared; MainActivity itself is not run
        // here.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("Sam Rivers", MySeatApiClient.getInstance(login).getCurrentUser().getName());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndStays() {
        LoginActivity login = signIn("sam@veltavo.example", "wrong");

        assertEquals("Invalid credentials given.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login must leave the shared client without a session.
        assertFalse(MySeatApiClient.getInstance(login).isLoggedIn());
    }
}
