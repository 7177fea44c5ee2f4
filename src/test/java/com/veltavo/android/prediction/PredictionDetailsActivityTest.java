/*
 * Checks that picking a choice on a prediction's details screen and saving it stores that choice
 * on the server. A stub server runs for each test between serve and stopServing. The shared client
 * reads the saved choices back once the UI has settled.
 */
package com.veltavo.android.prediction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.UserPrediction;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PredictionDetailsActivityTest {
    /**
     * API client taken after the server is up. It signs the user in and reads back the saved
     * choices.
     */
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aPickedChoiceIsSavedOnTheServer() throws Exception {
        // The deep link starts the main screen, and AppRun.next takes it. A second next on main,
        // after the login below, takes the details screen it opens.
        Activity main = AppRun.next(AppRun.start(AppRun.intentFor("gherbo://prediction/?id=121")));
        client.login("sam@veltavo.example", "sam12345"); // the app's start signs out
        Activity details = AppRun.next(main);
        assertTrue(details instanceof PredictionDetailsActivity);
        // The question loads asynchronously, so the test waits for it to appear before asserting.
        AppRun.until(() -> AppRun.texts(details).contains("Who scores next?"));
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Who scores next?"));

        // The Hawks label may not carry the click listener itself, so clickable climbs to the
        // ancestor that does.
        clickable(AppRun.withText(details.findViewById(R.id.choosers_container), "Hawks")).performClick();
        details.findViewById(R.id.btn_save).performClick();
        AppRun.settle();

        List<UserPrediction> saved = client.getPredictionChoices(121).second;
        assertEquals(1, saved.size());
        // The single saved entry must point at the picked option's id as the server holds it.
        assertEquals(123, saved.get(0).getPredictionChoiceId());
    }

    /**
     * Returns the view itself when it already has a click listener, otherwise its nearest ancestor
     * that has one.
     */
    private static View clickable(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }
}
