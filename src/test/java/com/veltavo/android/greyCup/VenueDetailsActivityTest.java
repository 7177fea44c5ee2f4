/*
 * Robolectric tests of the venue screen, opened with the festival part of event 46 as fetched from
 * the served API. The first test checks which events the screen lists, and the second checks the
 * progress bar after a failed load. Each test runs between AppRun.serve and AppRun.stopServing.
 */
package com.veltavo.android.greyCup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The festival map's pin opens this screen; the map itself needs Play services, which the host lacks. */
@RunWith(RobolectricTestRunner.class)
public class VenueDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aPinsVenueListsTheFestivalsEventsHeldThere() throws Exception {
        // As FestivalMapFragment.onInfoWindowClick builds it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueDetailsActivity.class);
        // The festival event is cast to Parcelable so that putExtra stores it as one object and
        // the screen can read it back under the "festival_event" key.
        intent.putExtra("festival_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(46).getFestivalEvent());
        Activity venue = AppRun.start(intent);

        // The festival group's (team 614) event at the same address.
        assertTrue(AppRun.texts(venue).toString(), AppRun.texts(venue).contains("Street Party"));
    }

    @Test
    public void aFailedScheduleLoadStopsTheProgressBar() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueDetailsActivity.class);
        intent.putExtra("festival_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(46).getFestivalEvent());
        // Serving stops after the event has been fetched but before the screen starts, so only the
        // screen's own schedule request meets no server.
        AppRun.stopServing();
        Activity venue = AppRun.start(intent);

        // The bar must end up GONE once the load has failed, not left spinning.
        assertEquals(View.GONE, venue.findViewById(R.id.progress_bar).getVisibility());
    }
}
