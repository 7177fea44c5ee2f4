/*
 * Hosts NearbyTabsFragment in a bare AppCompatActivity and waits for nearby places loaded from the
 * server to appear among the screen's texts. A fan signs in before each test, and serving stops
 * after it.
 */
package com.veltavo.android;

import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NearbyTabsFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
        com.veltavo.android.proxy.MySeatApiClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void inAndAroundListsTheNearbyPlaces() {
        // The "in_and_around" tab, hosted as MainActivity's pager hosts it.
        ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup because AppCompat widgets need an AppCompat theme when the
        // activity builds its views.
        c.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = c.setup().get();
        // commitNow attaches the fragment synchronously, so its views exist before the wait
        // begins.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NearbyTabsFragment()).commitNow();
        AppRun.until(() -> AppRun.texts(host).contains("Airport Suites"));
        List<String> texts = AppRun.texts(host);
        // The assertion repeats the check and prints all collected texts if it fails.
        assertTrue(texts.toString(), texts.contains("Airport Suites"));
    }
}
