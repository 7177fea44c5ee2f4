package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.squareup.picasso.Picasso;
import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NationalTeamActivityTest {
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
    public void theDefaultTeamsAthletesShowAndOpenTheirProfiles() {
        // As the More menu's "national_team" item starts it.
        Activity team = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), NationalTeamActivity.class));
        assertTrue(AppRun.texts(team).toString(), AppRun.texts(team).contains("HADDAD, Noor"));

        team.findViewById(R.id.left_container).performClick();
        Activity profile = AppRun.next(team);
        assertTrue(profile instanceof AthleteProfileActivity);
        assertTrue(AppRun.texts(profile).toString(), AppRun.texts(profile).contains("Prairie Track Club"));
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
