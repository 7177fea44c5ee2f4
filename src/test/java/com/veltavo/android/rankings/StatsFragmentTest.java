/*
 * Opens the event page for event 41 and checks its Stats tab: the box score, the scoring plays and
 * the game stats. The event is fetched through the client and passed as the active_event extra,
 * and the Stats tab is picked by its label. After each step settles, a scroll and then an inner
 * TabHost switch bring the later content into view.
 */
package com.veltavo.android.rankings;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// A phone's height: on Robolectric's default 470dp screen the event page's carousel and scoreboard
// above the tabs leave the tab pages no height.
@Config(qualifiers = "h1000dp")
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
    public void theStatsTabShowsTheBoxScoreScoringPlaysAndGameStats() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("active_event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        intent.putExtra("is_secondary", true);
        Activity page = AppRun.start(intent);

        TabLayout tabs = page.findViewById(R.id.tabs);
        // Tabs are matched by label ignoring case, since the label may be displayed in capitals.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("Stats".equalsIgnoreCase(String.valueOf(tabs.getTabAt(i).getText()))) tabs.getTabAt(i).select();
        }
        AppRun.settle();
        // The box score by quarter, as the server holds it, in place of the placeholder dashes.
        List<String> texts = AppRun.texts(page);
        // indexOfSubList needs the six texts in a row: the team name, four quarter scores and the
        // total, 7 + 3 + 7 + 0 = 17.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, Arrays.asList("Rams", "7", "3", "7", "0", "17")) >= 0);
        // Below it, the game's scoring plays by quarter, down to the third.
        ListView plays = page.findViewById(R.id.list_scoring);
        // Only visible rows are laid out, so the list is moved to its last item before the later
        // plays are read.
        plays.setSelection(plays.getCount() - 1);
        AppRun.settle();
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("Rams TD, 12-yard run"));

        ((TabHost) page.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppRun.settle();
        // Tab 1 of the inner TabHost holds the game stats, including this passing line.
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("21/30, 265 yds"));
    }

}
