/*
 * Runs ShowPagerFragment against the served backend with a signed-in user. It waits until the
 * dealer list has loaded, taps the first row and checks the detail screen that opens. Serving
 * starts before each test and stops after it.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.model.Exhibitor;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowPagerFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The login call goes to the server that serve has just started, so the order of these two
        // lines matters.
        com.veltavo.android.proxy.MySeatApiClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theShowListsItsDealersAndOpensOne() {
        // The "show" tab, hosted as MainActivity's pager hosts it.
        org.robolectric.android.controller.ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup, so the views built during setup already
        // use AppTheme.
        c.get().setTheme(R.style.AppTheme);
        AppCompatActivity host = c.setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShowPagerFragment()).commitNow();
        // The list fills asynchronously, so the test polls until the expected dealer name appears;
        // the next assertion prints every on-screen text if it never does.
        AppRun.until(() -> AppRun.texts(host).contains("Riley's Cards"));
        assertTrue(AppRun.texts(host).toString(), AppRun.texts(host).contains("Riley's Cards"));
        assertTrue(AppRun.texts(host).contains(host.getString(R.string.floorplan)));

        RecyclerView list = host.findViewById(R.id.recycler);
        // The first laid-out row is expected to be the exhibitor with id 201.
        View row = list.getChildAt(0);
        row.performClick();
        ExhibitorDetailsActivity details = AppRun.next(host);
        // The detail screen receives the exhibitor as a Parcelable extra under the key exhibitor,
        // so its id shows which row was opened.
        Exhibitor shown = details.getIntent().getParcelableExtra("exhibitor");
        assertEquals(201, shown.getId());
        assertTrue(AppRun.texts(details).contains("Trading cards since 1999"));
    }
}
