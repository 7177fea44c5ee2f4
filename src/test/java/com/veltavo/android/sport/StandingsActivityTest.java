package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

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

@RunWith(RobolectricTestRunner.class)
public class StandingsActivityTest {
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
    public void theLeagueTableShowsEachTeamsRecord() {
        // As the More menu's "standings" item starts it.
        Activity standings = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), StandingsActivity.class));

        assertTrue(AppRun.texts(standings).toString(), AppRun.texts(standings).contains("River City"));
        assertTrue(AppRun.texts(standings).toString(), AppRun.texts(standings).contains("Prairie"));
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
