package com.veltavo.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.veltavo.android.AppRun;
import java.time.Duration;
import java.lang.reflect.Field;
import com.veltavo.android.MainActivity;
import androidx.fragment.app.FragmentActivity;
import android.os.Looper;
import android.content.Intent;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExclusiveTrackDetailsActivityTest {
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
    public void aTrackLinkShowsTheTrack() throws Exception {
        Activity track = AppRun.follow(startMain(AppRun.intentFor("gherbo://tracks?id=72")));

        assertTrue(track instanceof ExclusiveTrackDetailsActivity);
        assertTrue(AppRun.texts(track).toString(), AppRun.texts(track).contains("New recording of the fight song."));
    }

    @Test
    public void aMembersOnlyTrackSendsANonMemberToSubscribe() throws Exception {
        Activity track = AppRun.next(startMain(AppRun.intentFor("gherbo://tracks?id=73")));

        assertEquals(ExclusiveInfoActivity.class.getName(),
                shadowOf(track).getNextStartedActivity().getComponent().getClassName());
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
}
