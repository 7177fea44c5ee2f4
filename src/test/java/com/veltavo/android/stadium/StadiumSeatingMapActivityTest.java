/*
 * Signs a fan in, opens the stadium seating map, and waits until its image fragment is attached.
 * It checks that the fragment is an ImageItemFragment whose image_url argument is built from the
 * server's base address. The fragment is added after a load, so the test polls for it instead of
 * reading it right after start.
 */
package com.veltavo.android.stadium;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.veltavo.android.AppRun;
import com.veltavo.android.media.ImageItemFragment;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StadiumSeatingMapActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theMapShowsTheTeamsStadiumMap() throws Exception {
        com.veltavo.android.proxy.MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        StadiumSeatingMapActivity a = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), StadiumSeatingMapActivity.class));
        // findFragmentById returns null until the fragment is added, so this loop is the only wait
        // needed before the class and argument checks.
        AppRun.until(() -> a.getSupportFragmentManager().findFragmentById(R.id.image_fragment) != null);
        Fragment map = a.getSupportFragmentManager().findFragmentById(R.id.image_fragment);
        assertEquals(ImageItemFragment.class, map.getClass());
        // The expected URL joins the veltavo.server property with the map path, so the test passes
        // only if the URL is built from that configured base and not from a fixed host.
        assertEquals(System.getProperty("veltavo.server") + "/media.veltavo.example/stadium_map.png", map.getArguments().getString("image_url"));
    }
}
