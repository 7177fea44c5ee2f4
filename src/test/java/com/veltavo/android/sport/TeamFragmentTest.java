package com.veltavo.android.sport;

import org.robolectric.RuntimeEnvironment;
import com.veltavo.android.proxy.MySeatApiClient;
import static org.robolectric.Shadows.shadowOf;
import java.time.Duration;
import java.lang.reflect.Field;
import com.veltavo.android.MainActivity;
import android.os.Looper;
import android.content.Intent;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamFragmentTest {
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
