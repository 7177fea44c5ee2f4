package com.veltavo.android.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.model.Event;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameScheduleFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        hostGaps();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theTeamsGamesShowAndARowOpensItsGame() throws Exception {
        FragmentActivity main = startMain(AppRun.intentFor(null));
        GameScheduleFragment schedule = openTab(main, "schedule", GameScheduleFragment.class);
        ViewGroup rows = schedule.getView().findViewById(R.id.game_rows);
        assertEquals(3, rows.getChildCount());
        assertTrue(AppRun.texts(main).contains("Hawks"));

        rows.getChildAt(0).performClick();
        Activity game = AppRun.next(main);
        assertTrue(game instanceof EventActivity);
        assertEquals(41, ((Event) game.getIntent().getParcelableExtra("active_event")).getId());
    }

    /** Taps the tab the configuration names, as the user does, and returns its fragment. */
    static <T extends Fragment> T openTab(FragmentActivity main, String tab, Class<T> type) {
        ViewGroup bar = main.findViewById(R.id.menu_footer);
        bar.getChildAt(GameConfig.getTabs(main).indexOf(tab)).performClick();
        AppRun.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type.getSimpleName() + " after tapping " + tab);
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
