/*
 * Opens the national-team screen the way the More menu starts it and checks that an athlete's name
 * is listed. It then taps the first row container and checks that the athlete profile it opens
 * shows a club name. AppRun.serve runs before each test and AppRun.stopServing after it. JUnit
 * runs the @After method even when an assertion fails, so serving always ends.
 */
package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NationalTeamActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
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

        // findViewById on the activity returns the first view with this id in the hierarchy, so
        // the tap goes to the first row that carries it.
        team.findViewById(R.id.left_container).performClick();
        // Takes the activity that the click started, so the following checks run against the
        // profile screen and not the team list.
        Activity profile = AppRun.next(team);
        assertTrue(profile instanceof AthleteProfileActivity);
        assertTrue(AppRun.texts(profile).toString(), AppRun.texts(profile).contains("Prairie Track Club"));
    }
}
