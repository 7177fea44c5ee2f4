/*
 * Shows statistics for one game in four tabs: scoring, game stats, and one tab per team. onCreate
 * takes the game from the arguments, directly or from a game-type event, then onCreateView
 * inflates the layout and initTabs decides which team is the in-game team and builds the tabs. A
 * tab-change listener lazily creates two fragments, one shared by the scoring and game tabs and
 * one shared by both team tabs, swaps them by hiding and showing, and tells the shown one which
 * view to display. Becoming visible to the user records a screen view.
 */
package com.veltavo.android.rankings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.veltavo.android.BaseFragment;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.Team;
import com.veltavo.android.sport.GameStatsFragment;
import com.veltavo.android.sport.TeamStatsFragment;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class StatsFragment extends Fragment implements Refreshable {
    /**
     * Tab ids compared by the listener and used in its switch; the id of the tab that first opens
     * a fragment also becomes that fragment's tag.
     */
    private final String scoringTab = "scoring";
    private final String gameTab = "game";
    private final String ingameTeamTab = "ingame_team";
    private final String otherTeamTab = "other_team";
    private Team ingameTeam;
    private Team opponentTeam;
    private TabHost tabHost;
    private String currentTab;
    /**
     * Fragment shown last; the listener hides it before showing the next one.
     */
    private BaseFragment currentFragment;
    private LayoutInflater inflater;
    private GameStatsFragment scoringStats;
    /**
     * One instance serves both team tabs; showTeam picks the side on each switch.
     */
    private TeamStatsFragment teamStats;

    private Game game = null;

    private Event event = null;

    TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            currentTab = tabId;
            // Saved before currentFragment is replaced so the transaction can hide what was on
            // screen.
            BaseFragment previousFragment = currentFragment;
            boolean fragmentAdded = false;
            if (currentTab.equals(scoringTab) || currentTab.equals(gameTab)) {
                if (scoringStats == null) {
                    scoringStats = GameStatsFragment.newInstance(game);
                    fragmentAdded = true;
                }
                currentFragment = scoringStats;
            } else if (currentTab.equals(ingameTeamTab) || currentTab.equals(otherTeamTab)) {
                if (teamStats == null) {
                    // The side flag here reflects only whichever team tab opened first; later
                    // team-tab switches rely on showTeam below.
                    teamStats = TeamStatsFragment.newInstance(game, currentTab.equals(ingameTeamTab));
                    fragmentAdded = true;
                }
                currentFragment = teamStats;
            }
            // Stays null only if the tab id matches none of the four, in which case nothing
            // changes on screen.
            if (currentFragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                if (previousFragment != null)
                    ft.hide(previousFragment);
                // The first visit adds the fragment to the shared content container; later visits
                // only show it. Example: scoring then game adds one GameStatsFragment, hides it,
                // then shows it again.
                if (fragmentAdded)
                    ft.add(R.id.realtabcontent, currentFragment, tabId);
                else
                    ft.show(currentFragment);
                // Permits committing after state was saved, where commit would throw, at the cost
                // that this change may be lost on state restore.
                ft.commitAllowingStateLoss();

                // Runs right after the commit is scheduled, not after the transaction has
                // executed.
                switch (currentTab) {
                    case scoringTab:
                        scoringStats.showScoring();
                        break;
                    case gameTab:
                        scoringStats.showStatsList();
                        break;
                    case ingameTeamTab:
                        teamStats.showTeam(true);
                        break;
                    case otherTeamTab:
                        teamStats.showTeam(false);
                        break;
                }
            }
        }
    };

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen("Stats");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the event argument only when no game was passed, and uses it only if its
        // type is "game" and it carries a game.
        game = getArguments().getParcelable( "game" );
        if ( game == null )
        {
            event = getArguments().getParcelable( "event" );
            if ( event != null && event.getType( ).equals( "game" ) && event.getGame() != null)
            {
                game = event.getGame();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for addTabs, which inflates the tab indicators with it.
        this.inflater = inflater;
        View v = inflater.inflate(R.layout.activity_statistics, container, false);
        initTabs(v);
        return v;
    }

    /**
     * Every tab's content factory returns the same realtabcontent view, so all four tabs share one
     * container that the listener fills with fragments; the team labels use the teams chosen in
     * initTabs, so this must run after that choice.
     */
    private void addTabs(final View v) {
        // Our first Tab...
        TabHost.TabSpec scoring = tabHost.newTabSpec(scoringTab);
        scoring.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(final String tag) {
                return v.findViewById( R.id.realtabcontent);
            }

        });
        View scoringIndicator = inflater.inflate(R.layout.stats_tab_left, null);
        ((TextView) scoringIndicator.findViewById(butterknife.R.id.title)).setText("Scoring");
        scoring.setIndicator(scoringIndicator);
        tabHost.addTab(scoring);

        // .. for our second Tab.
        TabHost.TabSpec game = tabHost.newTabSpec(gameTab);
        game.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(final String tag) {
                return v.findViewById( R.id.realtabcontent);
            }

        });
        View gameIndicator = inflater.inflate(R.layout.stats_tab_center_left, null);
        ((TextView) gameIndicator.findViewById(butterknife.R.id.title)).setText("Game");
        game.setIndicator(gameIndicator);
        tabHost.addTab(game);

        TabHost.TabSpec ingame_team = tabHost.newTabSpec(ingameTeamTab);
        ingame_team.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(final String tag) {
                return v.findViewById( R.id.realtabcontent);
            }

        });
        View ingame_teamIndicator = inflater.inflate(R.layout.stats_tab_center_right, null);
        ((TextView) ingame_teamIndicator.findViewById(butterknife.R.id.title)).setText(ingameTeam.getDisplayName());
        ingame_team.setIndicator(ingame_teamIndicator);
        tabHost.addTab(ingame_team);

        TabHost.TabSpec other_team = tabHost.newTabSpec(otherTeamTab);
        other_team.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(final String tag) {
                return v.findViewById( R.id.realtabcontent);
            }

        });
        View other_teamIndicator = inflater.inflate(R.layout.stats_tab_right, null);
        ((TextView) other_teamIndicator.findViewById(butterknife.R.id.title)).setText(opponentTeam.getDisplayName());
        other_team.setIndicator(other_teamIndicator);
        tabHost.addTab(other_team);
    }

    // Called from onCreateView
    private void initTabs(final View view) {
        // On a match with the away team id the away team is the in-game team; any other value,
        // including one matching neither team, makes the home team the in-game team.
        long myTeamId = GameConfig.getVersionCode(getActivity());
        if (game.getAwayTeam().getId() == myTeamId) {
            ingameTeam = game.getAwayTeam();
            opponentTeam = game.getHomeTeam();
        } else {
            ingameTeam = game.getHomeTeam();
            opponentTeam = game.getAwayTeam();
        }
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // Registered before setup and addTabs so the selection made when the first tab is added
        // passes through the listener and shows the first fragment.
        tabHost.setOnTabChangedListener(tabChangeListener);
        tabHost.setup();
        addTabs(view);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only turning visible triggers the analytics call; becoming hidden does nothing extra.
        if (isVisibleToUser) {
            refresh();
        }
    }
}
