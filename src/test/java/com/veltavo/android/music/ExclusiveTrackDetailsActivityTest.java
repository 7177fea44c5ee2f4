package com.veltavo.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.veltavo.android.AppRun;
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
    public void aTrackLinkShowsTheTrack() {
        Activity track = AppRun.follow(AppRun.start(AppRun.intentFor("gherbo://tracks?id=72")));

        assertTrue(track instanceof ExclusiveTrackDetailsActivity);
        assertTrue(AppRun.texts(track).toString(), AppRun.texts(track).contains("New recording of the fight song."));
    }

    @Test
    public void aMembersOnlyTrackSendsANonMemberToSubscribe() {
        Activity track = AppRun.start(AppRun.intentFor("gherbo://tracks?id=73"));
        track = AppRun.next(track);

        assertEquals(ExclusiveInfoActivity.class.getName(),
                shadowOf(track).getNextStartedActivity().getComponent().getClassName());
    }
}
