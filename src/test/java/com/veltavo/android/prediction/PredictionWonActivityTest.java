package com.veltavo.android.prediction;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The screen a "prediction_won" push opens. */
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
    public void aWonPredictionShowsThePrize() throws Exception {
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        Activity won = AppRun.start(NotificationHelper.createIntent(RuntimeEnvironment.getApplication(),
                0, "prediction_won", 125, false, 41, null, null));
        assertTrue(String.valueOf(won), won instanceof PredictionWonActivity);

        List<String> texts = AppRun.texts(won);
        assertTrue(texts.toString(), texts.contains("You won Signed jersey!"));
        assertTrue(texts.toString(), texts.contains("Top predictor of the night wins a signed jersey."));
    }
}
