/*
 * Shows the rankings fragment, dismisses its filter panel, then opens an athlete from the list and
 * checks the profile's results. AppRun.settle follows each step that loads data. AppRun.next takes
 * the profile screen that the row click started.
 */
package com.veltavo.android.rankings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.sport.AthleteProfileActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RankingsFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aRankedAthleteOpensWithHerResults() throws Exception {
        FragmentActivity main = AppRun.show(new RankingsFragment());
        main.findViewById(R.id.rankings_filter_done).performClick(); // the filters show first
        AppRun.settle();
        assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("Prairie Hawks"));
        assertFalse(AppRun.texts(main).toString(), AppRun.texts(main).contains("Done")); // the filters are put away

        // Finds the row by its text, then climbs to the ancestor that has a click listener, since
        // the text view itself has none.
        View row = AppRun.withText(main.getWindow().getDecorView(), "River City Rams");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Activity profile = AppRun.next(main);
        assertTrue(profile instanceof AthleteProfileActivity);
        // The profile lists the athlete's results as the server holds them, and 10.41 must be
        // among them.
        assertTrue(AppRun.texts(profile).toString(), AppRun.texts(profile).contains("10.41"));
    }
}
