/*
 * Fills the sign-up form against a served backend and checks both outcomes. Matching passwords
 * create the account, sign the client in and start MainActivity. Mismatched passwords show a
 * dialog, start nothing and leave no account that can log in. signUp holds the form filling and
 * waiting that both tests share.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Only the password pair changes between tests; every other field is fixed, so the assertions
     * know which account email to expect.
     */
    private static SignupActivity signUp(String password, String confirm) {
        SignupActivity signup = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class));
        ((EditText) signup.findViewById(R.id.name)).setText("Pat Lee");
        ((EditText) signup.findViewById(R.id.email)).setText("pat@veltavo.example");
        ((EditText) signup.findViewById(R.id.postal_code)).setText("T5J 0N3");
        ((EditText) signup.findViewById(R.id.password)).setText(password);
        ((EditText) signup.findViewById(R.id.confirm_password)).setText(confirm);
        signup.findViewById(R.id.btn_signup).performClick();
        // settle runs queued main-thread work, but the sign-up answer can arrive later; the wait
        // that follows ends once the latest dialog is not a ProgressDialog or is no longer
        // showing.
        AppRun.settle();
        // The sign-up runs behind the app's other background tasks; wait for its answer.
        AppRun.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return signup;
    }

    @Test
    public void signingUpCreatesTheAccountAndOpensTheMainScreenSignedIn() {
        SignupActivity signup = signUp("pat12345", "pat12345");

        // getNextStartedActivity returns the first intent the activity started, so MainActivity
        // must be the first screen launched.
        assertEquals(MainActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
        assertEquals("pat@veltavo.example", MySeatApiClient.getInstance(signup).getCurrentUser().getEmail());
    }

    @Test
    public void mismatchedPasswordsAreRefusedAndNoAccountIsMade() {
        SignupActivity signup = signUp("pat12345", "pat54321");

        assertEquals("Passwords do not match", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Null means the activity started nothing at all.
        assertNull(shadowOf(signup).getNextStartedActivity());
        // Logging in with the intended credentials must throw MySeatApiException, which shows the
        // server holds no such account.
        assertThrows(MySeatApiException.class, () -> MySeatApiClient.getInstance(signup).login("pat@veltavo.example", "pat12345"));
    }
}
