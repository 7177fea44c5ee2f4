package com.veltavo.android.rankings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TabHost;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theStatsTabShowsScoringPlaysThenTheBoxScore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("active_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        intent.putExtra("is_secondary", true);
        Activity page = AppRun.start(intent);

        TabLayout tabs = page.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Stats".equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        AppRun.settle();
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("Rams TD, 12-yard run"));

        ((TabHost) page.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        AppRun.settle();
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("265"));
    }
}
