package com.veltavo.android.greyCup;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The festival map's pin opens this screen; the map itself needs Play services, which the host lacks. */
@RunWith(RobolectricTestRunner.class)
public class VenueDetailsActivityTest {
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
    public void aPinsVenueListsTheEventsHeldThere() throws Exception {
        // As FestivalMapFragment.onInfoWindowClick builds it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueDetailsActivity.class);
        intent.putExtra("festival_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(46).getFestivalEvent());
        Activity venue = AppRun.start(intent);

        assertTrue(AppRun.texts(venue).toString(), AppRun.texts(venue).contains("Fan Festival"));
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
