package com.veltavo.android.greyCup;

import java.lang.reflect.Field;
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

/** The festival map's pin opens this screen; the map itself needs Play services, which the host lacks. */
@RunWith(RobolectricTestRunner.class)
public class VenueDetailsActivityTest {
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
    public void aPinsVenueListsTheEventsHeldThere() throws Exception {
        // As FestivalMapFragment.onInfoWindowClick builds it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VenueDetailsActivity.class);
        intent.putExtra("festival_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(46).getFestivalEvent());
        Activity venue = AppRun.start(intent);

        assertTrue(AppRun.texts(venue).toString(), AppRun.texts(venue).contains("Fan Festival"));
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
