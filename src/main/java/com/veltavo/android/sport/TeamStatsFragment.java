/*
 * Shows a game's per-player stats as box-score tables, split into two containers: one for the team
 * picked as the "ingame" team and one for its opponent. onCreate reads the game and tab flag from
 * the fragment arguments, and onCreateView inflates the layout, shows one container and starts
 * StatsLoadTask. The task fetches PlayerStats off the main thread, then on the main thread sorts
 * each player into nine stat sections per team and rebuilds both containers. The fragment and task
 * share statsTask (the one live load) and apiException (written in the background, shown and reset
 * on the main thread), and the inflater and containers must be set before a load finishes.
 */
package com.veltavo.android.sport;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veltavo.android.BaseFragment;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.PlayerStats;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

public class TeamStatsFragment extends BaseFragment {

    private LayoutInflater inflater;
    private Game game;
    private boolean ingameTeamTab;
    private ViewGroup ingameContainer;
    private ViewGroup otherContainer;
    private SwipeRefreshLayout swipeRefresh;
    private StatsLoadTask statsTask;
    private MySeatApiException apiException;

    /**
     * Appends a section title to the end of the container, so the order of calls in onPostExecute
     * sets the order of sections on screen.
     */
    private void addHeader(String str, ViewGroup container) {
        View v = inflater.inflate(R.layout.scoring_header, null);
        TextView headerView = (TextView) v.findViewById(R.id.header_title);
        headerView.setText(str);
        container.addView(v);
    }

    // we won't add click handlers for rows off of the ingame team
    private void addOtherTeamRows(List<BoxScoreTable.Row> rows, ViewGroup container) {
        addStatRows(rows, container, false);
    }

    /**
     * Builds a fresh BoxScoreTable for one section; only the ingame team, when it truly matched
     * the saved id, gets a per-row click callback through renderRows, and every other case uses
     * plain setRows.
     */
    private void addStatRows(List<BoxScoreTable.Row> rows, ViewGroup container, boolean forIngameTeam) {
        BoxScoreTable t = new BoxScoreTable(getActivity(), inflater, container);
        if (forIngameTeam) {
            t.renderRows(rows, v -> onPlayerClick(v));
        } else {
            t.setRows(rows);
        }
    }

    /**
     * Reads the clicked view's tag as a RosterPlayer and opens PlayerActivity with it under the
     * "player" extra; a view with no tag is ignored, so rows without a player do nothing.
     */
    private void onPlayerClick(View v) {
        RosterPlayer rp  = (RosterPlayer)v.getTag();
        if (rp != null) {
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("player", (Parcelable) rp);
            startActivity(intent);
        }
    }

    /**
     * Each call cancels a task still running, then starts a new task and replaces statsTask, so
     * onDestroy cancels the only task left running.
     */
    private void loadStats() {
        if (statsTask != null) {
            statsTask.cancel(true);
        }
        statsTask = new StatsLoadTask();
        statsTask.execute();
    }

    /**
     * Loads roster stats for the game in the background and renders them on the main thread; it
     * reaches the fragment's fields directly, so it relies on onCreateView having run before it
     * finishes.
     */
    private class StatsLoadTask extends AsyncTask<Void, Void, List<PlayerStats>> {

        @Override
        protected List<PlayerStats> doInBackground(Void... params) {
            // A task cancelled before it starts skips the network call, and the null result makes
            // onPostExecute leave the views alone.
            if (isCancelled()) {
                return null;
            }

            List<PlayerStats> stats_list = null;
            // A failed fetch leaves stats_list null and records the exception in the shared field,
            // which onPostExecute turns into a dialog.
            try {
                stats_list = MySeatApiClient.getInstanceWithTask(TeamStatsFragment.this.getActivity(), this).getRoster(game);
            } catch (MySeatApiException e) {
                e.printStackTrace();
                apiException = e;
            }

            return stats_list;
        }

        @Override
        protected void onPostExecute(final List<PlayerStats> stats_list) {
            // Stops the pull-to-refresh spinner before any early return, so it never stays
            // spinning after an error or empty result.
            TeamStatsFragment.this.swipeRefresh.setRefreshing(false);
            // Only clears statsTask if no newer load has replaced it, so a finishing old task
            // can't drop the reference to a running one.
            if (statsTask == this) {
                statsTask = null;
            }

            if (isCancelled()) {
                return;
            }

            // The stored error is shown once and reset, so a later successful load does not show
            // the same message again.
            if (apiException != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage(apiException.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
                apiException = null;
                return;
            }

            if (stats_list == null) {
                return;
            }

            // Each section gets two lists, one per team, and both start with the same column-title
            // row; player rows appended later must keep the same column count and order as these
            // titles.
            List<BoxScoreTable.Row> ingame_passing = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_passing = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("Comp");
                cols.add("Att");
                cols.add("Yards");
                cols.add("TD");
                cols.add("Int");
                ingame_passing.add(new BoxScoreTable.Row(cols));
                other_passing.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_rushing = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_rushing = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("No");
                cols.add("Yards");
                cols.add("Lg");
                cols.add("TD");
                ingame_rushing.add(new BoxScoreTable.Row(cols));
                other_rushing.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_receiving = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_receiving = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("No");
                cols.add("Yards");
                cols.add("Lg");
                cols.add("TD");
                ingame_receiving.add(new BoxScoreTable.Row(cols));
                other_receiving.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_fumbles = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_fumbles = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("Fum");
                cols.add("Lost");
                cols.add("Rec");
                cols.add("TD");
                ingame_fumbles.add(new BoxScoreTable.Row(cols));
                other_fumbles.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_fg = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_fg = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("FG");
                cols.add("XP");
                cols.add("Single");
                cols.add("Pts");
                ingame_fg.add(new BoxScoreTable.Row(cols));
                other_fg.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_punts = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_punts = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("No");
                cols.add("Avg");
                cols.add("Yards");
                cols.add("Long");
                ingame_punts.add(new BoxScoreTable.Row(cols));
                other_punts.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_kickreturns = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_kickreturns = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("No");
                cols.add("Yards");
                cols.add("Avg");
                cols.add("TD");
                cols.add("Lng");
                ingame_kickreturns.add(new BoxScoreTable.Row(cols));
                other_kickreturns.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_puntreturns = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_puntreturns = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("No");
                cols.add("Yards");
                cols.add("Avg");
                cols.add("TD");
                cols.add("Lng");
                ingame_puntreturns.add(new BoxScoreTable.Row(cols));
                other_puntreturns.add(new BoxScoreTable.Row(cols));
            }

            List<BoxScoreTable.Row> ingame_defense = new ArrayList<BoxScoreTable.Row>();
            List<BoxScoreTable.Row> other_defense = new ArrayList<BoxScoreTable.Row>();
            {
                List<String> cols = new ArrayList<String>();
                cols.add("Name");
                cols.add("Tackles");
                cols.add("STT");
                cols.add("Sacks");
                cols.add("Ints");
                cols.add("FF");
                ingame_defense.add(new BoxScoreTable.Row(cols));
                other_defense.add(new BoxScoreTable.Row(cols));
            }

            // The value from GameConfig.getVersionCode is treated as a team id and compared with
            // the game's home and away ids to decide which players go in the ingame lists.
            long ingameTeamId = GameConfig.getVersionCode(TeamStatsFragment.this.getActivity());
            long pos_ingame_team = ingameTeamId;

            // if our prefs match neither the home nor the away team, fall back to the home team
            if (game.getHomeTeam().getId() != pos_ingame_team && game.getAwayTeam().getId() != pos_ingame_team) {
                pos_ingame_team = game.getHomeTeam().getId();
            }

            // True only when the saved id matched a team in this game. Example: saved id 7, home
            // 3, away 5 gives pos_ingame_team 3 and forIngameTeam false, so home rows are shown
            // without click handlers.
            boolean forIngameTeam = (pos_ingame_team == ingameTeamId);

            // One pass over all players; a player can add a row to several sections, and each row
            // goes to the ingame or other list by comparing the player's team id with
            // pos_ingame_team.
            for (PlayerStats p : stats_list) {
                // A section row is added only when its gating count is present and parses to a
                // positive int; a player with zero or missing attempts gets no passing row.
                if (p.getStats().get("passing_attempts") != null && Integer.parseInt(p.getStats().get("passing_attempts")) > 0) {
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("passing_completions"));
                    cols.add(p.getStats().get("passing_attempts"));
                    cols.add(p.getStats().get("passing_yards"));
                    cols.add(p.getStats().get("passing_tds"));
                    cols.add(p.getStats().get("passing_interceptions"));
                    // Ingame rows carry the player object so the click handler can open it;
                    // opponent rows are built without one.
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_passing.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_passing.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("rushing_attempts") != null && Integer.parseInt(p.getStats().get("rushing_attempts")) > 0) {
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("rushing_attempts"));
                    cols.add(p.getStats().get("rushing_yards"));
                    cols.add(p.getStats().get("rushing_long"));
                    cols.add(p.getStats().get("rushing_tds"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_rushing.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_rushing.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("receiving_receptions") != null && Integer.parseInt(p.getStats().get("receiving_receptions")) > 0) {
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("receiving_receptions"));
                    cols.add(p.getStats().get("receiving_yards"));
                    cols.add(p.getStats().get("receiving_long"));
                    cols.add(p.getStats().get("receiving_tds"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_receiving.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_receiving.add(new BoxScoreTable.Row(cols));
                    }
                }

                // A player qualifies by either fumbling or recovering an opponent fumble, and the
                // columns come from getIntStat rather than raw strings.
                if ((p.getStats().get("fumbles") != null && Integer.parseInt(p.getStats().get("fumbles")) > 0) ||
                    (p.getStats().get("opponent_fumbles_recovered") != null && Integer.parseInt(p.getStats().get("opponent_fumbles_recovered")) > 0)) {
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(String.format("%d", p.getIntStat("fumbles")));
                    cols.add(String.format("%d", p.getIntStat("fumbles_lost")));
                    cols.add(String.format("%d", p.getIntStat("opponent_fumbles_recovered")));
                    cols.add(String.format("%d", p.getIntStat("opponent_fumbles_recovered_tds")));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_fumbles.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_fumbles.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("field_goals_attempted") != null && Integer.parseInt(p.getStats().get("field_goals_attempted")) > 0) {
                    // Points count 3 per field goal plus singles and converted PATs. Example: 2
                    // field goals, 1 single and 3 PATs give 6 + 1 + 3 = 10.
                    int pointsScored = (p.getIntStat("field_goals_made") * 3) + p.getIntStat("field_goals_singles") + p.getIntStat("pat_made");
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    // Made and attempted appear as "made/attempted", so 2 of 3 shows as "2/3".
                    cols.add(String.format("%d/%d", p.getIntStat("field_goals_made"), p.getIntStat("field_goals_attempted")));
                    cols.add(String.format("%d/%d", p.getIntStat("pat_made"), p.getIntStat("pat_attempted")));
                    cols.add(String.format("%d", p.getIntStat("field_goals_singles")));
                    cols.add(String.format("%d", pointsScored));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_fg.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_fg.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("punting_punts") != null && Integer.parseInt(p.getStats().get("punting_punts")) > 0) {
                    // The guard above ensures punts is at least 1, so this never divides by zero.
                    // Example: 120 yards on 3 punts gives 40.0, shown with one decimal as "40.0".
                    double avgDouble = Double.parseDouble(p.getStats().get("punting_yards")) / Double.parseDouble(p.getStats().get("punting_punts"));
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("punting_punts"));
                    cols.add(String.format("%.01f", avgDouble));
                    cols.add(p.getStats().get("punting_yards"));
                    cols.add(p.getStats().get("punting_long"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_punts.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_punts.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("kick_returning_returns") != null && Integer.parseInt(p.getStats().get("kick_returning_returns")) > 0) {
                    // Average yards per kick return; like punts, the returns count is already
                    // known to be positive. Example: 75 yards on 3 returns shows "25.0".
                    double avgDouble = Double.parseDouble(p.getStats().get("kick_returning_yards")) / Double.parseDouble(p.getStats().get("kick_returning_returns"));
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("kick_returning_returns"));
                    cols.add(p.getStats().get("kick_returning_yards"));
                    cols.add(String.format("%.01f", avgDouble));
                    cols.add(p.getStats().get("kick_returning_tds"));
                    cols.add(p.getStats().get("kick_returning_long"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_kickreturns.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_kickreturns.add(new BoxScoreTable.Row(cols));
                    }
                }

                if (p.getStats().get("punt_returning_returns") != null && Integer.parseInt(p.getStats().get("punt_returning_returns")) > 0) {
                    // Same average as kick returns, over punt return yards and returns; the
                    // columns go returns, yards, average, TDs, long to match the header row.
                    double avgDouble = Double.parseDouble(p.getStats().get("punt_returning_yards")) / Double.parseDouble(p.getStats().get("punt_returning_returns"));
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("punt_returning_returns"));
                    cols.add(p.getStats().get("punt_returning_yards"));
                    cols.add(String.format("%.01f", avgDouble));
                    cols.add(p.getStats().get("punt_returning_tds"));
                    cols.add(p.getStats().get("punt_returning_long"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_puntreturns.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_puntreturns.add(new BoxScoreTable.Row(cols));
                    }
                }

                // A defender qualifies on any one of the five counts being positive, but all five
                // columns copy the raw stat strings as received.
                if ((p.getStats().get("defense_tackles") != null && Integer.parseInt(p.getStats().get("defense_tackles")) > 0) ||
                    (p.getStats().get("defense_sp_tackles") != null && Integer.parseInt(p.getStats().get("defense_sp_tackles")) > 0) ||
                    (p.getStats().get("defense_sacks") != null && Integer.parseInt(p.getStats().get("defense_sacks")) > 0) ||
                    (p.getStats().get("defense_interceptions") != null && Integer.parseInt(p.getStats().get("defense_interceptions")) > 0) ||
                    (p.getStats().get("defense_forced_fumbles") != null && Integer.parseInt(p.getStats().get("defense_forced_fumbles")) > 0)) {
                    List<String> cols = new ArrayList<String>();
                    cols.add(p.getFirstName() + " " + p.getLastName());
                    cols.add(p.getStats().get("defense_tackles"));
                    cols.add(p.getStats().get("defense_sp_tackles"));
                    cols.add(p.getStats().get("defense_sacks"));
                    cols.add(p.getStats().get("defense_interceptions"));
                    cols.add(p.getStats().get("defense_forced_fumbles"));
                    if (p.getTeamId() == pos_ingame_team) {
                        ingame_defense.add(new BoxScoreTable.Row(p.getPlayer(), cols));
                    } else {
                        other_defense.add(new BoxScoreTable.Row(cols));
                    }
                }
            }

            // Clearing both containers first makes a refresh replace the earlier tables instead of
            // appending a second set.
            ingameContainer.removeAllViews();
            otherContainer.removeAllViews();

            // Each section adds a header and table to both containers in the same order, so the
            // two team views list sections identically; only the ingame container can get
            // clickable rows.
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_passing), ingameContainer);
            addStatRows(ingame_passing, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_passing), otherContainer);
            addOtherTeamRows(other_passing, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_rushing), ingameContainer);
            addStatRows(ingame_rushing, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_rushing), otherContainer);
            addOtherTeamRows(other_rushing, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_receiving), ingameContainer);
            addStatRows(ingame_receiving, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_receiving), otherContainer);
            addOtherTeamRows(other_receiving, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_fumbles), ingameContainer);
            addStatRows(ingame_fumbles, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_fumbles), otherContainer);
            addOtherTeamRows(other_fumbles, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_field_goals), ingameContainer);
            addStatRows(ingame_fg, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_field_goals), otherContainer);
            addOtherTeamRows(other_fg, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_punts), ingameContainer);
            addStatRows(ingame_punts, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_punts), otherContainer);
            addOtherTeamRows(other_punts, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_kick_returns), ingameContainer);
            addStatRows(ingame_kickreturns, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_kick_returns), otherContainer);
            addOtherTeamRows(other_kickreturns, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_punt_returns), ingameContainer);
            addStatRows(ingame_puntreturns, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_punt_returns), otherContainer);
            addOtherTeamRows(other_puntreturns, otherContainer);

            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_defense), ingameContainer);
            addStatRows(ingame_defense, ingameContainer, forIngameTeam);
            addHeader(TeamStatsFragment.this.getActivity().getResources().getString(R.string.header_defense), otherContainer);
            addOtherTeamRows(other_defense, otherContainer);
        }

        @Override
        protected void onCancelled() {
            // When loadStats cancels an old task and replaces statsTask, the old task's
            // onCancelled finds a different task stored and leaves it in place.
            if (statsTask == this) {
                statsTask = null;
            }
        }

    }

    /**
     * Passes the game and tab flag through the arguments Bundle, which the framework keeps across
     * fragment recreation; onCreate reads the same two keys back.
     */
    public static TeamStatsFragment newInstance(Game game, boolean ingameTeamTab) {
        TeamStatsFragment f = new TeamStatsFragment();

        Bundle args = new Bundle();
        args.putParcelable("game", game);
        args.putBoolean("is_ingame_team_tab", ingameTeamTab);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, game and ingameTeamTab keep their default values.
        Bundle args = getArguments();
        if (args != null) {
            this.game = args.getParcelable("game");
            this.ingameTeamTab = args.getBoolean("is_ingame_team_tab");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is kept because the task builds headers and tables with it after this
        // method has returned.
        View v = inflater.inflate(R.layout.fragment_stats_team, container, false);

        this.inflater = inflater;
        this.ingameContainer = v.findViewById(R.id.ingame_team_stats_container);
        this.otherContainer = v.findViewById(R.id.other_team_stats_container);

        swipeRefresh = v.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::onRefresh);
        swipeRefresh.setColorSchemeColors(
                getResources().getColor(R.color.swipe_refresh_1),
                getResources().getColor(R.color.swipe_refresh_2)
        );

        // Visibility is set before the load starts, so the chosen team's container is already
        // showing when rows arrive.
        showTeam(ingameTeamTab);
        // Every new view starts a load; any earlier task still running is cancelled by loadStats.
        loadStats();

        return v;
    }

    @Override
    public void onDestroy() {
        // Cancels with interruption; since statsTask holds only the newest load, this stops the
        // one task that could still touch the views.
        if (statsTask != null) {
            statsTask.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Wired as the swipe listener in onCreateView; each pull starts a fresh load through
     * loadStats.
     */
    public void onRefresh() {
        loadStats();
    }

    /**
     * Shows exactly one container and hides the other with GONE, so the hidden one takes no layout
     * space. Called before the view exists it does nothing, and it does not change the
     * ingameTeamTab field that onCreateView uses.
     */
    public void showTeam(boolean ingameTeamTab) {
        if (ingameContainer == null || otherContainer == null) {
            return;
        }

        if (ingameTeamTab) {
            ingameContainer.setVisibility(View.VISIBLE);
            otherContainer.setVisibility(View.GONE);
        } else {
            ingameContainer.setVisibility(View.GONE);
            otherContainer.setVisibility(View.VISIBLE);
        }
    }
}
