/*
 * Opens an event page two ways. A schedule-style intent carries a fetched event, and the page must
 * show its score and a team name. A deep link names an event id the server lacks, and the page
 * must show an error dialog. The second test reads the dialog through Robolectric's shadow of the
 * latest AlertDialog.
 */
package com.veltavo.android.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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


@RunWith(RobolectricTestRunner.class)
public class EventActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aGameFromTheScheduleShowsItsScoreAndTabs() throws Exception {
        // As the schedule's row builds it (GameScheduleFragment.EventClickListener).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        // The event is fetched from the server first and passed whole as a Parcelable, so the page
        // starts with its data and does not need to load it.
        intent.putExtra("active_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        intent.putExtra("is_secondary", true);
        Activity page = AppRun.start(intent);

        // "17" must appear as a whole view text, so a score shown inside a longer string such as
        // "17-10" would not match.
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("17"));
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("Hawks"));
    }

    @Test
    public void aLinkToAnEventTheServerLacksShowsTheError() {
        // follow passes through the link-handling activity to the page it starts. The id in the
        // link is one the server has no event for.
        Activity page = AppRun.follow(AppRun.start(AppRun.intentFor("gherbo://events/atthegame?id=999")));
        assertTrue(page instanceof EventActivity);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The title is read through the shadow because AlertDialog offers no public getter for it.
        assertEquals("Error", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
