/*
 * Hosts the team fragment in an activity and scrolls its roster to the second row. It taps that
 * row and checks that the player screen it opens shows the player's name and a season statistic.
 * The scroll and settle must come first: a RecyclerView only has view holders for rows it has laid
 * out.
 */
package com.veltavo.android.sport;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aRosterPlayerOpensWithHisSeasonStats() throws Exception {
        TeamFragment team = new TeamFragment();
        FragmentActivity main = AppRun.show(team);
        RecyclerView roster = team.getView().findViewById(R.id.roster_recycler_view);
        // findViewHolderForAdapterPosition returns null for a position with no bound view, so the
        // row is scrolled into place and the layout settled before it is fetched.
        roster.scrollToPosition(1);
        AppRun.settle();
        roster.findViewHolderForAdapterPosition(1).itemView.performClick(); // by last name: Larue, Okafor, Silva
        Activity player = AppRun.next(main);
        assertTrue(player instanceof PlayerActivity);
        // The name is compared in upper case because the player screen shows it that way. The
        // check must match the exact shown string.
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("JAMAL OKAFOR"));
        assertTrue(AppRun.texts(player).toString(), AppRun.texts(player).contains("611"));
    }
}
