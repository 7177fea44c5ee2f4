package com.veltavo.android.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.memory.PhotoUploadService;
import com.veltavo.android.MainActivity;
import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        hostGaps();
        // Robolectric runs no bound service; the timeline binds the upload service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PhotoUploadService.class),
                Robolectric.setupService(PhotoUploadService.class).onBind(null));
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
        assertTrue(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage(), dialog.isShowing());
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

    /**
     * What this host lacks: the client id and secret (hidden config values; any stands in) and
     * Picasso's context, which its manifest provider gives on a device.
     */
    private static void hostGaps() throws Exception {
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test in this process
        }
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] {"clientId", "clientSecret"}) {
            Field field = MySeatApiClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "stand-in");
        }
    }
}
