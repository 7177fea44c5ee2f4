package com.veltavo.android.music;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltavo.android.AppRun;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A track opened by its link ("tracks"). */
@RunWith(RobolectricTestRunner.class)
public class ExclusiveTrackDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private static Activity openTrack(long id) {
        Activity main = AppRun.next(AppRun.start(AppRun.intentFor("gherbo://tracks?id=" + id)));
        Activity details = AppRun.next(main);
        assertTrue(String.valueOf(details), details instanceof ExclusiveTrackDetailsActivity);
        return details;
    }

    @Test
    public void aTrackLinkShowsTheTrack() {
        Activity details = openTrack(72);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Rams Fight Song"));
    }

    @Test
    public void aMembersOnlyTrackSendsANonMemberToSubscribe() {
        Activity details = openTrack(73);
        assertFalse(AppRun.texts(details).toString(), AppRun.texts(details).contains("Riverside Roar"));
        Activity next = AppRun.next(details);
        assertTrue(String.valueOf(next), next instanceof ExclusiveInfoActivity);
    }
}
