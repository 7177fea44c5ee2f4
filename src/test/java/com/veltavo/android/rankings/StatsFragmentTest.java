package com.veltavo.android.rankings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TabHost;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.memory.PhotoUploadService;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StatsFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        hostGaps();
        // Robolectric runs no bound service; the timeline binds the upload service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PhotoUploadService.class),
                Robolectric.setupService(PhotoUploadService.class).onBind(null));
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
