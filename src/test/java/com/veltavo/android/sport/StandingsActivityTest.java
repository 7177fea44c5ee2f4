/*
 * Starts the standings screen the way the More menu does and checks that the league table lists
 * two team names. No login or extras are needed, so a bare explicit intent is enough. Serving is
 * set up before each test and ended after it.
 */
package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.veltavo.android.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandingsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theLeagueTableShowsEachTeamsRecord() {
        // As the More menu's "standings" item starts it.
        Activity standings = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), StandingsActivity.class));

        // contains compares whole strings, so each team name must be a view text of its own. A
        // longer label that only includes the name would not match.
        assertTrue(AppRun.texts(standings).toString(), AppRun.texts(standings).contains("River City"));
        assertTrue(AppRun.texts(standings).toString(), AppRun.texts(standings).contains("Prairie"));
    }
}
