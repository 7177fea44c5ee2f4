/*
 * Drives the forgot-password flow from the login screen: an email is typed, reset is pressed, and
 * the dialog the screen then shows is checked. A known address gets a fixed confirmation, whose
 * positive button closes the screen. An unknown address gets the server's error text, and the
 * screen stays open.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Reaches the screen through the login screen's button, as a user would. It returns only once
     * the latest dialog is no longer a ProgressDialog, so callers read the result dialog and not
     * the progress one.
     */
    private static ForgotPasswordActivity reset(String email) {
        LoginActivity login = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.btn_forgot_password).performClick();
        ForgotPasswordActivity screen = AppRun.next(login);
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        screen.findViewById(R.id.btn_reset_password).performClick();
        // Settling first runs the work the click queued on the main thread before the wait below
        // begins.
        AppRun.settle();
        // The reset runs behind the app's other background tasks; wait for its answer.
        AppRun.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return screen;
    }

    @Test
    public void aKnownEmailIsToldToCheckItsMailAndTheScreenCloses() {
        ForgotPasswordActivity screen = reset("sam@veltavo.example");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check your email for instructions to reset your password", shadowOf(dialog).getMessage().toString());
        // The screen is checked only after this click has been run by the settle that follows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUnknownEmailShowsTheServersMessage() {
        ForgotPasswordActivity screen = reset("nobody@veltavo.example");

        // Only checks that the server's message is part of the dialog's text, not that it is the
        // whole text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("There is no user with this email address."));
        // On an error the screen must not finish.
        assertFalse(screen.isFinishing());
    }
}
