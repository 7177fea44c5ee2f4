package com.veltavo.android.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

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
    public void aTrackLinkShowsTheTrack() throws Exception {
        Activity track = AppRun.start(linked(ExclusiveTrackDetailsActivity.class, "gherbo://tracks?id=72"));

        assertTrue(track instanceof ExclusiveTrackDetailsActivity);
        assertTrue(AppRun.texts(track).toString(), AppRun.texts(track).contains("New recording of the fight song."));
    }

    @Test
    public void aMembersOnlyTrackSendsANonMemberToSubscribe() throws Exception {
        Activity track = AppRun.start(linked(ExclusiveTrackDetailsActivity.class, "gherbo://tracks?id=73"));

        assertEquals(ExclusiveInfoActivity.class.getName(),
                shadowOf(track).getNextStartedActivity().getComponent().getClassName());
    }

    /** The intent MainActivity builds for a link it hands on: the screen, with the link's action and data. */
    private static Intent linked(Class<?> screen, String link) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }
}
