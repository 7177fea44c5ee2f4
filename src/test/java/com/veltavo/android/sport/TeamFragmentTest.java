package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.proxy.MySeatApiClient;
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
public class TeamFragmentTest {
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
    public void aRosterPlayerOpensWithHisSeasonStats() throws Exception {
        FragmentActivity main = startMain(AppRun.intentFor(null));
        TeamFragment team = GameScheduleFragmentTest.openTab(main, "team", TeamFragment.class);
        
        RecyclerView roster = team.getView().findViewById(R.id.roster_recycler_view);
        roster.findViewHolderForAdapterPosition(1).itemView.performClick(); // by last name: Larue, Okafor, Silva
        Activity player = AppRun.next(main);
        assertTrue(player instanceof PlayerActivity);
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("JAMAL OKAFOR"));
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("611"));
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
