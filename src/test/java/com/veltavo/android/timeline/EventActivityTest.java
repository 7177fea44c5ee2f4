package com.veltavo.android.timeline;

import java.time.Duration;
import java.lang.reflect.Field;
import com.veltavo.android.MainActivity;
import androidx.fragment.app.FragmentActivity;
import android.os.Looper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        clientCredentials();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aGameFromTheScheduleShowsItsScoreAndTabs() throws Exception {
        // As the schedule's row builds it (GameScheduleFragment.EventClickListener).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("active_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        intent.putExtra("is_secondary", true);
        Activity page = AppRun.start(intent);

        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("17"));
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("Hawks"));
    }

    @Test
    public void aLinkToAnEventTheServerLacksShowsTheError() throws Exception {
        Activity main = startMain(AppRun.intentFor("gherbo://events/atthegame?id=999"));
        Activity page = AppRun.next(main);
        assertTrue(page instanceof EventActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
    }

    /** MainActivity as a fresh process starts it: its static flag reset, past the 1.5 s splash. */
    private static FragmentActivity startMain(Intent intent) throws Exception {
        Field skipRefresh = MainActivity.class.getDeclaredField("skipRefresh");
        skipRefresh.setAccessible(true);
        skipRefresh.set(null, true);
        FragmentActivity main = AppRun.start(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppRun.settle();
        return main;
    }

    /** The client id and secret are hidden config values this host lacks; any value stands in. */
    private static void clientCredentials() throws Exception {
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"clientId", "clientSecret"}) {
            Field field = MySeatApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "stand-in");
        }
    }
}
