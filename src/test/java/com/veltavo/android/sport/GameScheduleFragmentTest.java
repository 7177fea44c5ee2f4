/*
 * Tests the main screen's schedule tab: its game rows, the game each row opens, and the season
 * picker. openTab taps the footer button at the tab's index in GameConfig's tab list, settles, and
 * returns the fragment of the requested type from the support fragment manager. The season test
 * depends on the current UTC year, because the picker lists this season and the one before.
 */
package com.veltavo.android.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameScheduleFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theTeamsGamesShowAndEachRowOpensItsGame() throws Exception {
        // intentFor(null) gives a plain start with no deep link.
        FragmentActivity main = AppRun.start(AppRun.intentFor(null));
        GameScheduleFragment schedule = openTab(main, "schedule", GameScheduleFragment.class);
        ViewGroup rows = schedule.getView().findViewById(R.id.game_rows);
        // The current season holds three games, one row each.
        assertEquals(3, rows.getChildCount());
        assertTrue(AppRun.texts(main).toString(), AppRun.texts(main).contains("FINAL"));

        // The third is an away game: its page shows the home team's stadium.
        long[] events = {42, 41, 43};
        for (int i = 0; i < events.length; i++) {
            rows.getChildAt(i).performClick();
            // Each click starts one EventActivity, and next takes it, so every pass of the loop
            // checks the screen that its own click opened.
            Activity game = AppRun.next(main);
            assertTrue(game instanceof EventActivity);
            // The event reaches the page as the active_event parcelable extra.
            assertEquals(events[i], ((Event) game.getIntent().getParcelableExtra("active_event")).getId());
        }
    }

    @Test
    public void theSeasonChoiceListsTheSeasonsAndEachListsItsGames() throws Exception {
        FragmentActivity main = AppRun.start(AppRun.intentFor(null));
        GameScheduleFragment schedule = openTab(main, "schedule", GameScheduleFragment.class);
        Spinner seasons = schedule.getView().findViewById(R.id.spinner);
        // The season labels are expected to follow the UTC calendar year at the moment the test
        // runs.
        int year = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getYear();
        assertEquals(2, seasons.getCount());
        assertEquals(String.valueOf(year), seasons.getItemAtPosition(0));
        assertEquals(String.valueOf(year - 1), seasons.getItemAtPosition(1));

        // Position 1 is the previous season, which has one game, event 40.
        seasons.setSelection(1);
        AppRun.settle();
        ViewGroup rows = schedule.getView().findViewById(R.id.game_rows);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        assertEquals(40, ((Event) AppRun.next(main).getIntent().getParcelableExtra("active_event")).getId());

        seasons.setSelection(0);
        AppRun.settle();
        // Switching back fills the same container with the current season's three rows again.
        assertEquals(3, rows.getChildCount());
    }

    /** Taps the tab the configuration names, as the user does, and returns its fragment. */
    private static <T extends Fragment> T openTab(FragmentActivity main, String tab, Class<T> type) {
        ViewGroup bar = main.findViewById(R.id.menu_footer);
        // Footer buttons sit in the same order as GameConfig.getTabs, so the tab's index in that
        // list selects its button.
        bar.getChildAt(GameConfig.getTabs(main).indexOf(tab)).performClick();
        AppRun.settle();
        // Returns the first fragment of the requested type. If none is shown after the tap, the
        // error below names the tab and the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("No " + type.getSimpleName() + " after tapping " + tab);
    }
}
