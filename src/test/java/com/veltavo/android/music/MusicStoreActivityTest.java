package com.veltavo.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MusicStoreActivityTest {
    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stopServer() {
        AppRun.stopServing();
    }

    @Test
    public void aPreOrderFromTheStoreIsRecorded() throws Exception {
        Activity store = AppRun.start(linked(MusicStoreActivity.class, "gherbo://musicstore?android=Anthems"));
        Intent market = shadowOf(store).getNextStartedActivityForResult().intent;
        // The link's android parameter becomes the q of the market search, with c=music added to
        // it.
        assertEquals("market://search?q=Anthems&c=music", market.getDataString());

        // A RESULT_OK from the market brings up the confirm dialog; pressing its positive button
        // sends the pre-order.
        shadowOf(store).receiveResult(market, Activity.RESULT_OK, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        assertEquals(store.getString(R.string.pre_order_you_are_entered),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aStoreClosedWhileThePreOrderIsSentShowsNoReply() throws Exception {
        ActivityController<MusicStoreActivity> controller = Robolectric.buildActivity(MusicStoreActivity.class,
                linked(MusicStoreActivity.class, "gherbo://musicstore?android=Anthems")).setup();
        Activity store = controller.get();
        shadowOf(store).receiveResult(shadowOf(store).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        // The request is sent before the screen closes, and its reply is still on its way.
        ShadowPausedAsyncTask.overrideExecutor(request -> {
            // Each AsyncTask's background work runs on a thread of its own and is joined before
            // execute returns, so the request has finished while its result handling is still only
            // queued on the main looper.
            Thread sending = new Thread(request);
            sending.start();
            try {
                sending.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            // idle runs the work the market result posted, which brings up the confirm dialog.
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // runOneTask runs a single queued main-thread task instead of idling, so later posted
            // work, such as the reply's handling, stays pending.
            shadowOf(Looper.getMainLooper()).runOneTask();
        } finally {
            // reset runs in finally, so the default executor is restored even if a step throws and
            // later tests do not inherit the override.
            ShadowPausedAsyncTask.reset();
        }
        // The screen is destroyed before settle lets the queued reply run, so the reply arrives at
        // a destroyed screen.
        controller.destroy();
        AppRun.settle();

        // The latest dialog may be the confirm dialog or another one; only the success message
        // must be absent.
        assertNotEquals(store.getString(R.string.pre_order_you_are_entered),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    /** The intent MainActivity builds for a link it hands on: the screen, with the link's action and data. */
    private static Intent linked(Class<?> screen, String link) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }
}
