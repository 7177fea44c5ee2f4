package com.veltavo.android.greyCup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
public class ScheduleFragmentTest {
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
    public void aFestivalEventShowsOnItsDayAndOpensItsPage() throws Exception {
        FragmentActivity main = startMain(AppRun.intentFor(null));
        ((ViewGroup) main.findViewById(R.id.menu_footer)).getChildAt(GameConfig.getTabs(main).indexOf("grey_cup_schedule")).performClick();
        AppRun.settle();
        View schedule = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ScheduleFragment) schedule = f.getView();
        }
        ViewGroup days = schedule.findViewById(R.id.segmented_control);

        days.getChildAt(2).performClick(); // Fri, Nov 27
        AppRun.settle();
        View row = withText(schedule, "Fan Festival");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity page = AppRun.next(main);
        assertTrue(page instanceof EventActivity);
        assertEquals(46, ((Event) page.getIntent().getParcelableExtra("active_event")).getId());

        days.getChildAt(3).performClick();
        AppRun.settle();
        assertFalse(withText(schedule, "Fan Festival") != null && withText(schedule, "Fan Festival").isShown());
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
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
