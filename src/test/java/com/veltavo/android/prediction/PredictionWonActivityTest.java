/*
 * Opens the prize-won screen through the same intent builder that a push notification uses, then
 * completes its shipping form. The user signs in before the screen starts. The test fills two
 * fields, sends, waits with AppRun.settle, and checks both the thank-you dialog and that the form
 * is hidden.
 */
package com.veltavo.android.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The screen a "prediction_won" push opens: the prize won and the form for where to send it. */
@RunWith(RobolectricTestRunner.class)
public class PredictionWonActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aWonPredictionShowsThePrizeAndTakesTheShippingAddress() throws Exception {
        // Signs in before the screen starts, so its requests run as a signed-in user.
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        // The arguments follow createIntent's parameter order. The type "prediction_won" must make
        // it target PredictionWonActivity, which the next assertion checks. The numeric values
        // must match data the stub server holds.
        Activity won = AppRun.start(NotificationHelper.createIntent(RuntimeEnvironment.getApplication(),
                0, "prediction_won", 125, false, 41, null, null));
        assertTrue(String.valueOf(won), won instanceof PredictionWonActivity);

        List<String> texts = AppRun.texts(won);
        // The heading is "You won " joined to the prize name, followed by "!".
        assertTrue(texts.toString(), texts.contains("You won Signed jersey!"));
        assertTrue(texts.toString(), texts.contains("Top predictor of the night wins a signed jersey."));

        ((EditText) won.findViewById(R.id.shipping_name)).setText("Sam Rivers");
        ((EditText) won.findViewById(R.id.shipping_street)).setText("1 Stadium Way");
        won.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, so settle lets the request finish and the dialog appear.
        AppRun.settle();
        assertEquals("Thanks! Your prize is on its way.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A successful send hides the whole shipping form, not just the button.
        assertEquals(View.GONE, won.findViewById(R.id.shipping_form).getVisibility());
    }
}
