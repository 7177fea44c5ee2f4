/*
 * Builds a team screen with four tabs (roster, stats, standings and coaches) inside one fragment,
 * switching which container is visible and loading each tab's content the first time it is
 * selected. Roster and standings come from AsyncTasks that call MySeatApiClient and record the
 * outcome in per-tab loaded and failed flags and error fields. Stats are fetched as JSON leader
 * lists and drawn into BoxScoreTable instances, with a generation counter that drops replies from
 * superseded loads. The coaches tab is a WebView. onCreateView resets every flag, builds the tabs
 * and selects the roster; pause and destroy cancel running tasks, and resume reselects the current
 * tab until the roster has rendered.
 */
package com.veltavo.android.sport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.JsonResponseListener;
import com.veltavo.android.model.Refreshable;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.model.Standing;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshable is implemented only to record an analytics screen view in refresh; nothing is
 * reloaded through it.
 */
public class TeamFragment extends Fragment implements Refreshable {

    // region Fields
    public static final String TAG = TeamFragment.class.getSimpleName();
    /**
     * Tab header views built in setupTabs; selectTab looks up each one's tab_selected indicator
     * and tab_name label to show which tab is active.
     */
    private View statsTab;
    private View standingsTab;
    private View rosterTab;
    private View coachesTab;

    /**
     * A single progress overlay shared by every tab; each loader shows it before starting work and
     * hides it when the work completes or fails.
     */
    private ViewGroup loadingView;
    private Button retryButton;
    /**
     * Shown when a standings or roster load has failed; its button reloads the whole fragment
     * through reloadFragment.
     */
    private ViewGroup retryContainer;
    private ViewGroup toolbarContainer;
    private ViewGroup statsContainer;
    private ViewGroup standingsContainer;
    private ViewGroup rosterContainer;
    private ViewGroup coachesContainer;

    /**
     * Per-tab flags: selectTab starts a load only while its tab's flag is false, and onCreateView
     * clears them all, so a recreated view fetches everything again.
     */
    private boolean statsLoaded = false;
    private boolean standingsLoaded = false;
    private boolean rosterLoaded = false;
    private boolean coachesLoaded = false;
    private boolean teamLoaded = false;

    /**
     * Set when a task finished with an error, so reselecting that tab shows the retry button
     * instead of fetching again; only the view recreation in onCreateView clears them.
     */
    private boolean standingsFailed = false;
    private boolean rosterFailed = false;
    private boolean statsFailed = false;
    /**
     * Becomes true once the roster has rendered; until then onResume reselects currentTab, which
     * restarts a load that onPause cancelled.
     */
    private boolean rosterInitialized = false;
    /**
     * Last tab passed to selectTab; onResume uses it to reselect the same tab.
     */
    private String currentTab = "roster";

    /**
     * The roster load in progress, or null. selectTab starts a new task only when this is null or
     * cancelled, and onPostExecute, onPause and onDestroy all set it back to null.
     */
    private RosterTask rosterTask;

    // Standings Tab
    private MySeatApiException standingsError;
    /**
     * The standings load in progress, or null, handled the same way as rosterTask. Its companion
     * standingsError is written on the worker thread in doInBackground and read in onPostExecute.
     */
    private StandingsTask standingsTask;
    /**
     * Season labels from the first half of the standings result; SeasonSelectedListener looks a
     * label up by its spinner position.
     */
    private List<String> seasons;
    /**
     * Season whose standings were last requested. SeasonSelectedListener fetches only when the
     * picked label differs from it, and selectTab sets it to the empty string before the first
     * load.
     */
    private String selectedSeason;
    private ArrayAdapter<String> seasonAdapter;
    /**
     * Standings tables split by division; StandingsTask creates new ones each time it rebuilds the
     * standings layout.
     */
    private BoxScoreTable eastAdapter;
    private BoxScoreTable westAdapter;
    /**
     * Season picker on the standings tab. Do not confuse it with seasonSpinner, which picks the
     * year on the stats tab.
     */
    private Spinner seasonsSpinner;

    // Roster Tab
    private TextView filterNameView;
    /**
     * Name/number segmented toggle above the roster list; clicking a segment restyles both
     * segments and re-sorts the list.
     */
    private TextView filterNumberView;
    /**
     * Written by RosterTask.doInBackground and read in onPostExecute to choose between the
     * success, failure and dialog branches.
     */
    private MySeatApiException rosterError;
    /**
     * Roster list shared by RosterAdapter and sortRoster; sorting swaps entries in place and then
     * notifies the adapter.
     */
    private List<RosterPlayer> players;
    private RecyclerView rosterRecycler;

    // Stats Tab
    private Spinner seasonSpinner;
    /**
     * The year spinner and the button on the stats tab. Both spinners' listeners and the button
     * read the two spinners and call loadCategory.
     */
    private View viewStatsButton;
    /**
     * Each stats category has a wrapper view (label, table and empty view), the TableLayout, a
     * BoxScoreTable that fills the table from rows whose first row is the header, and a
     * no_items_view shown instead of the table when the response list is empty.
     */
    private View passingView;
    private TableLayout passingTable;
    private BoxScoreTable passingAdapter;
    private View receivingView;
    private TableLayout receivingTable;
    private BoxScoreTable receivingAdapter;
    private View rushingView;
    private TableLayout rushingTable;
    private BoxScoreTable rushingAdapter;
    private View defenceView;
    private TableLayout defenceTable;
    private BoxScoreTable defenceAdapter;
    private View fieldGoalsView;
    private TableLayout fieldGoalsTable;
    private BoxScoreTable fieldGoalsAdapter;
    private View kickingView;
    private TableLayout kickingTable;
    private BoxScoreTable kickingAdapter;
    private View returnsView;
    private TableLayout returnsTable;
    private BoxScoreTable returnsAdapter;
    /**
     * Category picker; its selected label becomes category, which loadCategory switches on.
     */
    private Spinner categorySpinner;
    private View returnsEmptyView;
    private View kickingEmptyView;
    private View defenceEmptyView;
    private View fieldGoalsEmptyView;
    private View rushingEmptyView;
    private View receivingEmptyView;
    private View passingEmptyView;

    /**
     * Inflater kept from onCreateView and reused later by setupTabs, setupStatsViews, the tasks
     * and the roster adapter.
     */
    private LayoutInflater inflater;

    // Stats Tab
    private String season = "";
    /**
     * Inputs for loadCategory: season is inserted into each request URL and category picks the
     * switch branch. setupStatsViews sets them to the current year and OFFENCE, and every spinner
     * change or button click overwrites both from the current selections.
     */
    private String category = "";
    /**
     * requestCounter counts successful replies for the current stats load and expectedRequests
     * holds how many that load issues. When the two become equal, the overlay is hidden.
     */
    private int requestCounter = 0;
    private int expectedRequests = 0;
    /**
     * Bumped by every loadCategory call. Each listener compares the value it captured with this
     * field, so only replies belonging to the newest load are applied.
     */
    private int loadGeneration = 0;
    // endregion

    // region Helper Functions
    private void loadCategory() {
        // Fetches the leader tables for the current category and season after showing the overlay
        // and hiding all seven table wrappers. Each listener captures this call's generation and
        // returns at once if a newer load has started. Example: loads for seasons A and B get
        // generations 1 and 2; late replies for A see 1 != 2 and change neither the tables nor the
        // counter. A category other than the three cases sends no request and leaves the overlay
        // visible.
        loadingView.setVisibility(View.VISIBLE);
        // The counter must be zeroed before any request goes out, because each success handler
        // compares the incremented count against expectedRequests.
        requestCounter = 0;
        final int generation = ++loadGeneration;
        passingView.setVisibility(View.GONE);
        receivingView.setVisibility(View.GONE);
        rushingView.setVisibility(View.GONE);
        defenceView.setVisibility(View.GONE);
        fieldGoalsView.setVisibility(View.GONE);
        kickingView.setVisibility(View.GONE);
        returnsView.setVisibility(View.GONE);
        // The labels must match the spinner strings exactly, including case and the space in
        // SPECIAL TEAMS, or no branch runs.
        switch (category) {
            case "OFFENCE":
                // Team Offence Leaders by Category
                // CFL API
                expectedRequests = 3;

                // Passing leaders
                MySeatApiClient.getInstance(getActivity()).fetchJson("https://api.cfl.ca/v1/leaders/"+season+"/category/passing_yards?filter[team_id][eq]=3&include=extended_data&key=YOUR_CFL_API_KEY", new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != loadGeneration) return;
                        // Groups thousands and keeps at most one decimal digit: 4321 prints as
                        // 4,321, 65.0 as 65, and 1234.56 as 1,234.6, since DecimalFormat rounds
                        // half-even by default.
                        DecimalFormat format = new DecimalFormat("#,###.#");

                        // Row 0 is always the header; player rows follow in the order the response
                        // lists them.
                        List<BoxScoreTable.Row> rows = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<>();
                        columns.add("PLAYER");
                        columns.add("COMP");
                        columns.add("ATT");
                        columns.add("%");
                        columns.add("YDS");
                        columns.add("INT");
                        columns.add("TD");
                        columns.add("EFFIC");
                        columns.add("INT %");
                        columns.add("AVG");
                        rows.add(new BoxScoreTable.Row(columns));

                        // A JSONException, such as a missing extended_data key, skips the
                        // visibility toggles and keeps the rows built before it. setRows below
                        // still runs, so the table shows the header plus those rows.
                        try {
                            JSONArray players = response.getJSONArray("data");
                            if (players.length() > 0) {
                                // Each row's cells must line up with the ten header columns: the
                                // name as "Last, First", then the nine stats in header order.
                                for (int i = 0; i < players.length(); i++) {
                                    JSONObject player = players.getJSONObject(i);
                                    JSONObject extendedData = player.getJSONObject("extended_data");
                                    List<String> values = new ArrayList<>();
                                    values.add(player.getString("last_name") + ", " + player.getString("first_name"));
                                    values.add(String.valueOf(extendedData.getInt("passing_completions")));
                                    values.add(String.valueOf(extendedData.getInt("passing_attempts")));
                                    values.add(format.format(extendedData.getDouble("passing_percentage")));
                                    values.add(format.format(player.getInt("passing_yards")));
                                    values.add(String.valueOf(extendedData.getInt("passing_interceptions")));
                                    values.add(String.valueOf(extendedData.getInt("passing_touchdowns")));
                                    values.add(format.format(extendedData.getDouble("passing_efficiency")));
                                    values.add(format.format(extendedData.getDouble("passing_int_pct")));
                                    values.add(format.format(extendedData.getDouble("passing_average")));

                                    rows.add(new BoxScoreTable.Row(values));
                                }

                                // A non-empty list shows the table and hides the placeholder; an
                                // empty list does the reverse, leaving only the "no items" view
                                // inside the wrapper.
                                passingTable.setVisibility(View.VISIBLE);
                                passingEmptyView.setVisibility(View.GONE);
                            }
                            else {
                                passingTable.setVisibility(View.GONE);
                                passingEmptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        // statsLoaded is set by the first successful reply, which stops selectTab
                        // from rebuilding the stats views when the tab is opened again.
                        passingAdapter.setRows(rows);
                        statsLoaded = true;

                        // nextRequestId counts this reply and returns the new total, so only the
                        // reply that brings it to 3 hides the overlay and shows all three wrappers
                        // together. Example: replies arriving as rushing, passing, receiving get
                        // 1, 2, 3, and the receiving handler does the reveal.
                        if (nextRequestId() == expectedRequests) {
                            loadingView.setVisibility(View.GONE);
                            passingView.setVisibility(View.VISIBLE);
                            receivingView.setVisibility(View.VISIBLE);
                            rushingView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A failed request hides the overlay and logs the error but does not call
                    // nextRequestId, so the count for this load stays below expectedRequests and
                    // the other handlers do not show the wrappers.
                    @Override
                    public void onError(MySeatApiException error) {
                        if (generation != loadGeneration) return;
                        loadingView.setVisibility(View.GONE);
                        Log.e(TAG, error.getMessage());
                    }
                });
                // Receiving leaders
                MySeatApiClient.getInstance(getActivity()).fetchJson("https://api.cfl.ca/v1/leaders/"+season+"/category/receiving_yards?filter[team_id][eq]=3&include=extended_data&key=YOUR_CFL_API_KEY", new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != loadGeneration) return;
                        DecimalFormat format = new DecimalFormat("#,###.#");

                        List<BoxScoreTable.Row> rows = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<>();
                        columns.add("PLAYER");
                        columns.add("REC");
                        columns.add("ATT");
                        columns.add("YDS");
                        columns.add("AVG");
                        columns.add("LG");
                        columns.add("TD");
                        columns.add("30");
                        rows.add(new BoxScoreTable.Row(columns));

                        try {
                            JSONArray players = response.getJSONArray("data");
                            if (players.length() > 0) {
                                for (int i = 0; i < players.length(); i++) {
                                    JSONObject player = players.getJSONObject(i);
                                    JSONObject extendedData = player.getJSONObject("extended_data");
                                    List<String> values = new ArrayList<>();
                                    values.add(player.getString("last_name") + ", " + player.getString("first_name"));
                                    values.add(String.valueOf(extendedData.getInt("receiving_caught")));
                                    values.add(String.valueOf(extendedData.getInt("receiving_attempts")));
                                    values.add(format.format(player.getInt("receiving_yards")));
                                    values.add(format.format(extendedData.getDouble("receiving_average")));
                                    values.add(String.valueOf(extendedData.getInt("receiving_long")));
                                    values.add(String.valueOf(extendedData.getInt("receiving_touchdowns")));
                                    // The header column "30" is filled from receiving_min_30, so
                                    // the header order and this list must change together.
                                    values.add(String.valueOf(extendedData.getInt("receiving_min_30")));

                                    rows.add(new BoxScoreTable.Row(values));
                                }

                                receivingTable.setVisibility(View.VISIBLE);
                                receivingEmptyView.setVisibility(View.GONE);
                            } else {
                                receivingTable.setVisibility(View.GONE);
                                receivingEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        receivingAdapter.setRows(rows);
                        statsLoaded = true;

                        if (nextRequestId() == expectedRequests) {
                            loadingView.setVisibility(View.GONE);
                            passingView.setVisibility(View.VISIBLE);
                            receivingView.setVisibility(View.VISIBLE);
                            rushingView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(MySeatApiException error) {
                        if (generation != loadGeneration) return;
                        loadingView.setVisibility(View.GONE);
                        Log.e(TAG, error.getMessage());
                    }
                });
                // Rushing leaders
                MySeatApiClient.getInstance(getActivity()).fetchJson("https://api.cfl.ca/v1/leaders/"+season+"/category/rushing_yards?filter[team_id][eq]=3&include=extended_data&key=YOUR_CFL_API_KEY", new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != loadGeneration) return;
                        DecimalFormat format = new DecimalFormat("#,###.#");

                        List<BoxScoreTable.Row> rows = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<>();
                        columns.add("PLAYER");
                        columns.add("CAR");
                        columns.add("YDS");
                        columns.add("AVG");
                        columns.add("LG");
                        columns.add("TD");
                        columns.add("10");
                        columns.add("20");
                        rows.add(new BoxScoreTable.Row(columns));

                        try {
                            JSONArray players = response.getJSONArray("data");

                            if (players.length() > 0) {
                                for (int i = 0; i < players.length(); i++) {
                                    JSONObject player = players.getJSONObject(i);
                                    JSONObject extendedData = player.getJSONObject("extended_data");
                                    List<String> values = new ArrayList<>();
                                    values.add(player.getString("last_name") + ", " + player.getString("first_name"));
                                    values.add(String.valueOf(extendedData.getInt("rushing_attempts")));
                                    values.add(format.format(player.getInt("rushing_yards")));
                                    values.add(format.format(extendedData.getDouble("rushing_average")));
                                    values.add(String.valueOf(extendedData.getInt("rushing_long")));
                                    values.add(String.valueOf(extendedData.getInt("rushing_touchdowns")));
                                    values.add(String.valueOf(extendedData.getInt("rushing_min_10")));
                                    values.add(String.valueOf(extendedData.getInt("rushing_min_20")));

                                    rows.add(new BoxScoreTable.Row(values));
                                }

                                rushingTable.setVisibility(View.VISIBLE);
                                rushingEmptyView.setVisibility(View.GONE);
                            } else {
                                rushingTable.setVisibility(View.GONE);
                                rushingEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        rushingAdapter.setRows(rows);
                        statsLoaded = true;

                        if (nextRequestId() == expectedRequests) {
                            loadingView.setVisibility(View.GONE);
                            passingView.setVisibility(View.VISIBLE);
                            receivingView.setVisibility(View.VISIBLE);
                            rushingView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(MySeatApiException error) {
                        if (generation != loadGeneration) return;
                        loadingView.setVisibility(View.GONE);
                        Log.e(TAG, error.getMessage());
                    }
                });
                break;
            case "DEFENCE":
                // Team Defence Leaders by Category
                // CFL API
                expectedRequests = 1;
                // Uses the players endpoint with seasons included, capped at a page of 50, instead
                // of a leaders endpoint, and so builds its own ordering below. The single request
                // sets expectedRequests to 1.
                MySeatApiClient.getInstance(getActivity()).fetchJson("https://api.cfl.ca/v1/players?filter[team_id][eq]=3&filter[season][eq]="+season+"&page[size]=50&include=seasons&key=YOUR_CFL_API_KEY", new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != loadGeneration) return;
                        DecimalFormat format = new DecimalFormat("#,###.#");

                        List<BoxScoreTable.Row> rows = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<>();
                        columns.add("PLAYER");
                        columns.add("TT");
                        columns.add("DT");
                        columns.add("ST");
                        columns.add("QS");
                        columns.add("INT");
                        columns.add("YDS");
                        columns.add("LG");
                        columns.add("TD");
                        columns.add("FF");
                        columns.add("FR");
                        columns.add("YDS");
                        columns.add("LG");
                        columns.add("TD");
                        rows.add(new BoxScoreTable.Row(columns));

                        try {
                            // Reset for every qualifying player; it records whether the insertion
                            // loop placed the row or it must be appended.
                            boolean addedIntoList;
                            JSONArray players = response.getJSONArray("data");
                            if (players.length() > 0) {
                                for (int i = 0; i < players.length(); i++) {
                                    // A player adds a row only if seasons has a non-empty defence
                                    // array. Only the first entry of that array is read, and only
                                    // when its team_abbreviation equals "EDM".
                                    if (players.getJSONObject(i).getJSONObject("seasons").has("defence") && players.getJSONObject(i).getJSONObject("seasons").getJSONArray("defence").length() > 0) {
                                        JSONObject stats = players.getJSONObject(i).getJSONObject("seasons").getJSONArray("defence").getJSONObject(0);
                                        if (stats.getString("team_abbreviation").equals("EDM")) {
                                            addedIntoList = false;
                                            List<String> values = new ArrayList<>();
                                            values.add(players.getJSONObject(i).getString("last_name") + ", " + players.getJSONObject(i).getString("first_name"));
                                            values.add(String.valueOf(stats.getInt("tackles_total")));
                                            values.add(String.valueOf(stats.getInt("tackles_defensive")));
                                            values.add(String.valueOf(stats.getInt("tackles_specialteams")));
                                            values.add(String.valueOf(stats.getInt("sacks_qb_made")));
                                            values.add(String.valueOf(stats.getInt("interceptions_made")));
                                            values.add(String.valueOf(stats.getInt("interceptions_yards")));
                                            values.add(String.valueOf(stats.getInt("interceptions_long")));
                                            values.add(String.valueOf(stats.getInt("interceptions_touchdowns")));
                                            values.add(String.valueOf(stats.getInt("fumbles_forced")));
                                            values.add(String.valueOf(stats.getInt("fumble_returns")));
                                            values.add(String.valueOf(stats.getInt("fumble_returns_yards")));
                                            values.add(String.valueOf(stats.getInt("fumble_returns_long")));
                                            values.add(String.valueOf(stats.getInt("fumble_returns_touchdowns")));

                                            // Insertion by total tackles (cell 1), descending,
                                            // skipping the header at index 0. Example: with rows
                                            // [header, 40, 25], a new 30 fails 30 > 40 and passes
                                            // 30 > 25, so it goes in at index 2, giving [header,
                                            // 40, 30, 25].
                                            for (int k = 1; k < rows.size(); k++) {
                                                if (Integer.parseInt(values.get(1)) > Integer.parseInt(rows.get(k).getCells().get(1))) {
                                                    rows.add(k, new BoxScoreTable.Row(values));
                                                    addedIntoList = true;
                                                    break;
                                                }
                                            }
                                            // Rows that beat no existing row go at the end. This
                                            // covers the first player and ties, since the
                                            // comparison is strictly greater, so equal totals keep
                                            // arrival order.
                                            if (!addedIntoList) {
                                                rows.add(new BoxScoreTable.Row(values));
                                            }
                                        }
                                    }
                                }

                                // The table is shown whenever the response had any players, even
                                // if none passed the checks above, in which case it holds only the
                                // header.
                                defenceTable.setVisibility(View.VISIBLE);
                                defenceEmptyView.setVisibility(View.GONE);
                            }
                            else {
                                defenceTable.setVisibility(View.GONE);
                                defenceEmptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        defenceAdapter.setRows(rows);
                        statsLoaded = true;

                        // This wrapper is shown right away rather than behind the count check,
                        // since the category makes one request.
                        defenceView.setVisibility(View.VISIBLE);

                        if (nextRequestId() == expectedRequests) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(MySeatApiException error) {
                        if (generation != loadGeneration) return;
                        loadingView.setVisibility(View.GONE);
                        Log.e(TAG, error.getMessage());
                    }
                });
                break;
            case "SPECIAL TEAMS":
                // One request returns three lists under data (field_goals, kicking and returns),
                // and its success handler fills all three tables from that single response.
                expectedRequests = 1;

                // Field goals leaders
                MySeatApiClient.getInstance(getActivity()).fetchJson("https://api.cfl.ca/v1/leaders/"+season+"/category/special_teams?filter[team_id][eq]=3&include=extended_data&key=YOUR_CFL_API_KEY", new JsonResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        if (generation != loadGeneration) return;
                        DecimalFormat format = new DecimalFormat("#,###.#");

                        List<BoxScoreTable.Row> rows = new ArrayList<>();
                        ArrayList<String> columns = new ArrayList<>();
                        columns.add("PLAYER");
                        columns.add("ATT");
                        columns.add("MADE");
                        columns.add("%");
                        columns.add("LG");
                        columns.add("S");
                        columns.add("<20");
                        columns.add("20-29");
                        columns.add("30-39");
                        columns.add("40-49");
                        columns.add("50+");
                        columns.add("C1 ATT");
                        columns.add("MD");
                        rows.add(new BoxScoreTable.Row(columns));

                        try {
                            JSONArray players = response.getJSONObject("data").getJSONArray("field_goals");
                            if (players.length() > 0) {
                                for (int i = 0; i < players.length(); i++) {
                                    List<String> values = new ArrayList<>();
                                    values.add(players.getJSONObject(i).getString("last_name") + ", " + players.getJSONObject(i).getString("first_name"));
                                    JSONObject extendedData = players.getJSONObject(i).getJSONObject("extended_data");
                                    // Cells follow the header: attempts, made, percentage, long,
                                    // singles, the five distance buckets from
                                    // field_goals_made_01_19 to 50_plus, and the "C1 ATT" and "MD"
                                    // columns from extra_point_attempts and extra_point_made.
                                    values.add(String.valueOf(extendedData.getInt("field_goals_attempts")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made")));
                                    values.add(format.format(extendedData.getDouble("field_goals_pct")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_long")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_singles")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made_01_19")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made_20_29")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made_30_39")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made_40_49")));
                                    values.add(String.valueOf(extendedData.getInt("field_goals_made_50_plus")));
                                    values.add(String.valueOf(extendedData.getInt("extra_point_attempts")));
                                    values.add(String.valueOf(extendedData.getInt("extra_point_made")));

                                    rows.add(new BoxScoreTable.Row(values));
                                }

                                fieldGoalsTable.setVisibility(View.VISIBLE);
                                fieldGoalsEmptyView.setVisibility(View.GONE);
                            } else {
                                fieldGoalsTable.setVisibility(View.GONE);
                                fieldGoalsEmptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        fieldGoalsAdapter.setRows(rows);
                        statsLoaded = true;

                        // Each wrapper is shown as soon as its own table is filled, not held back
                        // for the others.
                        fieldGoalsView.setVisibility(View.VISIBLE);

                        // Punting and kickoff leaders
                        List<BoxScoreTable.Row> kickRows = new ArrayList<>();
                        // Punting and kickoff leaders: a second table built from the same
                        // response, with its own header of punt columns followed by kickoff
                        // columns.
                        ArrayList<String> columnsPunt = new ArrayList<>();
                        columnsPunt.add("PLAYER");
                        columnsPunt.add("PUNTS");
                        columnsPunt.add("YDS");
                        columnsPunt.add("AVG");
                        columnsPunt.add("LG");
                        columnsPunt.add("S");
                        columnsPunt.add("KICKOFFS");
                        columnsPunt.add("YDS");
                        columnsPunt.add("AVG");
                        columnsPunt.add("LG");
                        columnsPunt.add("S");
                        kickRows.add(new BoxScoreTable.Row(columnsPunt));

                        // Each list has its own try block, so a parse failure in field goals does
                        // not stop kicking or returns from being filled.
                        try {
                            JSONArray kickers = response.getJSONObject("data").getJSONArray("kicking");
                            if (kickers.length() > 0) {
                                for (int i = 0; i < kickers.length(); i++) {
                                    List<String> values = new ArrayList<>();
                                    values.add(kickers.getJSONObject(i).getString("last_name") + ", " + kickers.getJSONObject(i).getString("first_name"));
                                    JSONObject extendedData = kickers.getJSONObject(i).getJSONObject("extended_data");
                                    values.add(String.valueOf(extendedData.getInt("punts")));
                                    values.add(format.format(extendedData.getInt("punts_yards")));
                                    values.add(format.format(extendedData.getDouble("punts_average")));
                                    values.add(String.valueOf(extendedData.getInt("punts_long")));
                                    values.add(String.valueOf(extendedData.getInt("punts_singles")));
                                    values.add(String.valueOf(extendedData.getInt("kicks")));
                                    values.add(String.valueOf(extendedData.getInt("kicks_yards")));
                                    values.add(format.format(extendedData.getInt("kicks_average")));
                                    values.add(String.valueOf(extendedData.getInt("kicks_long")));
                                    values.add(String.valueOf(extendedData.getInt("kicks_singles")));

                                    kickRows.add(new BoxScoreTable.Row(values));
                                }

                                kickingTable.setVisibility(View.VISIBLE);
                                kickingEmptyView.setVisibility(View.GONE);
                            } else {
                                kickingTable.setVisibility(View.GONE);
                                kickingEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        kickingAdapter.setRows(kickRows);
                        statsLoaded = true;

                        kickingView.setVisibility(View.VISIBLE);

                        // Punt and kick returns leaders
                        List<BoxScoreTable.Row> returnRows = new ArrayList<>();
                        // Returns table: punt-return columns followed by kick-return columns, read
                        // from the returns list of the same response.
                        ArrayList<String> columnsReturns = new ArrayList<>();
                        columnsReturns.add("PLAYER");
                        columnsReturns.add("PR");
                        columnsReturns.add("YDS");
                        columnsReturns.add("AVG");
                        columnsReturns.add("LG");
                        columnsReturns.add("TD");
                        columnsReturns.add("KR");
                        columnsReturns.add("YDS");
                        columnsReturns.add("AVG");
                        columnsReturns.add("LG");
                        columnsReturns.add("TD");
                        returnRows.add(new BoxScoreTable.Row(columnsReturns));

                        try {
                            JSONArray returners = response.getJSONObject("data").getJSONArray("returns");
                            if (returners.length() > 0) {
                                for (int i = 0; i < returners.length(); i++) {
                                    List<String> values = new ArrayList<>();
                                    values.add(returners.getJSONObject(i).getString("last_name") + ", " + returners.getJSONObject(i).getString("first_name"));
                                    JSONObject extendedData = returners.getJSONObject(i).getJSONObject("extended_data");
                                    values.add(String.valueOf(extendedData.getInt("punt_returns")));
                                    values.add(format.format(extendedData.getInt("punt_returns_yards")));
                                    values.add(format.format(extendedData.getDouble("punt_returns_average")));
                                    values.add(String.valueOf(extendedData.getInt("punt_returns_long")));
                                    values.add(String.valueOf(extendedData.getInt("punt_returns_touchdowns")));
                                    values.add(String.valueOf(extendedData.getInt("kick_returns")));
                                    values.add(String.valueOf(extendedData.getInt("kick_returns_yards")));
                                    values.add(format.format(extendedData.getInt("kick_returns_average")));
                                    values.add(String.valueOf(extendedData.getInt("kick_returns_long")));
                                    values.add(String.valueOf(extendedData.getInt("kick_returns_touchdowns")));

                                    returnRows.add(new BoxScoreTable.Row(values));
                                }

                                returnsTable.setVisibility(View.VISIBLE);
                                returnsEmptyView.setVisibility(View.GONE);
                            } else {
                                returnsTable.setVisibility(View.GONE);
                                returnsEmptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        returnsAdapter.setRows(returnRows);
                        statsLoaded = true;

                        returnsView.setVisibility(View.VISIBLE);

                        // With expectedRequests at 1, the first counted success hides the overlay,
                        // after all three tables have been filled.
                        if (nextRequestId() == expectedRequests) {
                            loadingView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(MySeatApiException error) {
                        if (generation != loadGeneration) return;
                        loadingView.setVisibility(View.GONE);
                        Log.e(TAG, error.getMessage());
                    }
                });
                break;
        }
    }

    /**
     * Detaching and re-attaching this same fragment destroys and recreates its view. onCreateView
     * then runs again, clears every loaded and failed flag and selects the roster tab, which is
     * how the retry button fetches again.
     */
    private void reloadFragment(View view) {
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }
    // endregion

    // region Button Event Handlers
    private void onViewStatsClick(View view) {
        // Both spinners are read at click time, so the button reloads the current selection even
        // if no spinner change fired.
        category = (String) categorySpinner.getSelectedItem();
        season = (String) seasonSpinner.getSelectedItem();
        loadCategory();
    }

    private void onStatsTabClick(View view) {
        // The tab click handlers pass key strings that must match the cases in selectTab's switch.
        selectTab("stats");
    }

    private void onStandingsTabClick(View view) {
        selectTab("standings");
    }

    private void onRosterTabClick(View v) {
        selectTab("roster");
    }

    private void onCoachesTabClick(View v) {
        selectTab("coaches");
    }
    // endregion

    private void selectTab(String tab) {
        // Sets every header and container to the unselected state, then marks the chosen tab and
        // uses its flags to choose between showing cached content, showing retry, or starting a
        // load. It runs on clicks, from onCreateView and from onResume, so the roster and
        // standings branches start a task only when none is running. An unknown key is logged and
        // leaves every container hidden.
        currentTab = tab;

        ((View) statsTab.findViewById(R.id.tab_selected)).setVisibility(View.GONE);
        ((View) standingsTab.findViewById(R.id.tab_selected)).setVisibility(View.GONE);
        ((View) rosterTab.findViewById(R.id.tab_selected)).setVisibility(View.GONE);
        ((View) coachesTab.findViewById(R.id.tab_selected)).setVisibility(View.GONE);

        ((TextView) statsTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT);
        ((TextView) standingsTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT);
        ((TextView) rosterTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT);
        ((TextView) coachesTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT);

        statsContainer.setVisibility(View.GONE);
        standingsContainer.setVisibility(View.GONE);
        rosterContainer.setVisibility(View.GONE);
        coachesContainer.setVisibility(View.GONE);

        switch (tab) {
            case "stats":
                Analytics.tracker.trackScreen("Stats");
                ((View) statsTab.findViewById(R.id.tab_selected)).setVisibility(View.VISIBLE);

                ((TextView) statsTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);

                statsContainer.setVisibility(View.VISIBLE);

                // The stats tab never uses the retry button, so it is hidden for any earlier tab's
                // failure.
                retryContainer.setVisibility(View.GONE);
                if (!statsLoaded) {
                    // Removing the old views before setupStatsViews inflates a fresh layout keeps
                    // repeated first loads from stacking copies of the stats layout.
                    statsContainer.removeAllViews();
                    loadingView.setVisibility(View.VISIBLE);
                    setupStatsViews();
                    loadCategory();
                }
                else {
                    // Cached stats reappear exactly as the last load left them; switching tabs
                    // sends no request.
                    statsContainer.setVisibility(View.VISIBLE);
                }
                break;
            case "standings":
                Analytics.tracker.trackScreen("Standings");
                ((View) standingsTab.findViewById(R.id.tab_selected)).setVisibility(View.VISIBLE);
                ((TextView) standingsTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);

                retryContainer.setVisibility(View.GONE);
                // Loads only when neither loaded nor failed; a loaded result is shown again, and a
                // failure shows retry until the fragment is reloaded.
                if (!standingsLoaded && !standingsFailed) {
                    loadingView.setVisibility(View.VISIBLE);

                    // Starting from the empty string means the first season the rebuilt spinner
                    // reports differs from it, which triggers one follow-up fetch for that label
                    // in SeasonSelectedListener.
                    selectedSeason = "";

                    // A task already running is reused rather than duplicated. The string
                    // "current" is passed through doInBackground to getLeagueStandings as the
                    // season argument.
                    if (standingsTask == null || standingsTask.isCancelled()) {
                        standingsTask = new StandingsTask(GameConfig.getSessionTimeout(getActivity()));
                        standingsTask.execute("current");
                    }
                }
                else if (standingsLoaded) {
                    standingsContainer.setVisibility(View.VISIBLE);
                }
                else if (standingsFailed) {
                    // Failure shows retry and hides the overlay, and no new request is made.
                    retryContainer.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                break;
            case "roster":
                Analytics.tracker.trackScreen("Roster");
                ((View) rosterTab.findViewById(R.id.tab_selected)).setVisibility(View.VISIBLE);
                ((TextView) rosterTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);

                // Same three-way choice as standings: start a load, show the loaded roster, or
                // show retry after a failure.
                if (!rosterLoaded && !rosterFailed) {
                    loadingView.setVisibility(View.VISIBLE);

                    // A task left running from an earlier selection is reused. onPause and
                    // onDestroy null the field, so a later visit starts a new one.
                    if (rosterTask == null || rosterTask.isCancelled()) {
                        rosterTask = new RosterTask(GameConfig.getVersionCode(getActivity()));
                        rosterTask.execute();
                    }
                }
                else if (rosterLoaded) {
                    rosterContainer.setVisibility(View.VISIBLE);
                }
                else if (rosterFailed) {
                    retryContainer.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                break;
            case "coaches":
                Analytics.tracker.trackScreen("Coaches");
                ((View) coachesTab.findViewById(R.id.tab_selected)).setVisibility(View.VISIBLE);
                ((TextView) coachesTab.findViewById(R.id.tab_name)).setTypeface(Typeface.DEFAULT_BOLD);

                coachesContainer.setVisibility(View.VISIBLE);

                if (!coachesLoaded) {
                    // Configures the WebView with wide viewport, overview mode, pinch zoom without
                    // on-screen controls, and JavaScript, then loads the coaches URL from the
                    // string resource.
                    WebView webView = coachesContainer.findViewById(R.id.coaches_webview);
                    webView.setWebChromeClient(new WebChromeClient());
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setDisplayZoomControls(false);
                    webSettings.setJavaScriptEnabled(true);
                    webView.loadUrl(getResources().getString(R.string.coaches_url));
                }
                break;
            default:
                // Reached only for keys outside the four cases; every container has already been
                // hidden above.
                Log.e(TAG, "Tab does not exist: " + tab);
        }
    }

    /**
     * Sorts players in place with a nested-loop exchange sort. sortBy 0 orders by last name
     * ignoring case; sortBy 1 runs a number pass and then a second pass; any other value leaves
     * the order unchanged. Each pass costs O(n²) comparisons. A list of zero or one player skips
     * both loops, and the adapter is notified in every case.
     */
    private void sortRoster(int sortBy) {
        // selection sort
        for (int i = 0; i < players.size() - 1; i++) {
            for (int j = i + 1; j < players.size(); j++) {
                if (sortBy == 0) {
                    // Swapping whenever j's last name sorts before i's leaves the smallest
                    // remaining name in slot i. Example: Smith, adams, Brown becomes adams, Smith,
                    // Brown after i=0, then adams, Brown, Smith after i=1.
                    if (players.get(j).getLastName().compareToIgnoreCase(players.get(i).getLastName()) < 0) {
                        RosterPlayer temp = players.get(i);
                        players.set(i, players.get(j));
                        players.set(j, temp);
                    }
                }
                else if (sortBy == 1) {
                    // A player with no number is always swapped into slot i, which pulls
                    // numberless players toward the front. Example: numbers "12", "", "5" become
                    // "", "12", "5" at i=0, then "", "5", "12" at i=1.
                    if (players.get(j).getNumber() == null || players.get(j).getNumber().equals("")) {
                        RosterPlayer temp = players.get(i);
                        players.set(i, players.get(j));
                        players.set(j, temp);
                    }
                    else if ((players.get(i).getNumber() != null && !players.get(i).getNumber().equals("")) &&
                            Integer.parseInt(players.get(j).getNumber()) < Integer.parseInt(players.get(i).getNumber())) {
                        // Numeric comparison runs only when both numbers are non-empty, and
                        // Integer.parseInt requires each such number to be an integer string.
                        RosterPlayer temp = players.get(i);
                        players.set(i, players.get(j));
                        players.set(j, temp);
                    }
                }
            }
        }
        if (sortBy == 1) {
            // selection sort
            for (int i = 0; i < players.size() - 1; i++) {
                for (int j = i + 1; j < players.size(); j++) {
                    // && binds tighter than ||, so this reads as: i's number is null, or i's
                    // number is empty and j's is null, or j's number is empty and j's last name
                    // sorts before i's.
                    if (players.get(i).getNumber() == null
                            || players.get(i).getNumber().equals("") && players.get(j).getNumber() == null
                            || players.get(j).getNumber().equals("")
                            && players.get(j).getLastName().compareToIgnoreCase(players.get(i).getLastName()) < 0) {
                        RosterPlayer temp = players.get(i);
                        players.set(i, players.get(j));
                        players.set(j, temp);
                    }
                }
            }
        }
        // getAdapter requires rosterRecycler to be set up already; RosterTask.onPostExecute does
        // that before its first call here.
        rosterRecycler.getAdapter().notifyDataSetChanged();
    }

    /**
     * Inflates the stats layout, sets season to the current calendar year and category to OFFENCE,
     * wires both spinners and the button to loadCategory, and binds the seven table wrappers to
     * BoxScoreTable instances. The container stays hidden while this runs and is shown at the end.
     * It must run before loadCategory, which uses the wrapper and adapter fields assigned here.
     */
    private void setupStatsViews() {
        statsContainer.setVisibility(View.GONE);
        Calendar calendar = Calendar.getInstance();
        season = String.valueOf(calendar.get(Calendar.YEAR));
        category = "OFFENCE";

        View statsView = inflater.inflate(R.layout.fragment_team_stats, statsContainer, false);
        statsContainer.addView(statsView);

        // Spinners
        categorySpinner = statsView.findViewById(R.id.stats_category_spinner);
        // The spinner offers two labels, and each must equal a case string in loadCategory for a
        // selection to fetch anything.
        List<String> categories = new ArrayList<>();
        categories.add("OFFENCE");
        categories.add("SPECIAL TEAMS");
        ArrayAdapter<String> categoryAdapter = new SeasonAdapter(
                getActivity(),
                R.layout.athlete_profile_spinner_item,
                butterknife.R.id.text,
                categories
        );
        categoryAdapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        // The selected item view exists only after the first layout, so its arrow is tinted from a
        // one-shot global layout listener. The listener removes itself so it does not tint again
        // on every later layout pass.
        categorySpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tint the arrow of the initially selected item once
                if (categorySpinner.getSelectedView() != null)
                    DrawableTinter.tintImageView(
                            getActivity(),
                            (ImageView) categorySpinner.getSelectedView().findViewById(R.id.down_angle),
                            R.color.theme_primary
                    );
                categorySpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Each selection tints the arrow in the newly selected view and reloads with both
        // spinners' current values. Android's Spinner also reports its first selection here, and
        // the generation check in loadCategory drops replies from any load that a later call
        // replaces.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Tint the arrow of the newly selected item
                DrawableTinter.tintImageView(
                        getActivity(),
                        (ImageView) selectedItemView.findViewById(R.id.down_angle),
                        R.color.theme_primary
                );
                category = (String) categorySpinner.getSelectedItem();
                // seasonSpinner is assigned further down, but this callback runs only after
                // layout, by which time the field is set.
                season = (String) seasonSpinner.getSelectedItem();
                loadCategory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        seasonSpinner = statsView.findViewById(R.id.stats_season_spinner);
        List<String> years = new ArrayList<>();
        // Years run from the current one down to 2004 inclusive, newest first. With current year Y
        // that is Y − 2003 entries, and position 0 matches the season set above.
        int currentYear = calendar.get(Calendar.YEAR);
        for (int i = currentYear; i >= 2004; i--) {
            years.add(String.valueOf(i));
        }
        ArrayAdapter<String> yearAdapter = new SeasonAdapter(
                getActivity(),
                R.layout.athlete_profile_spinner_item,
                butterknife.R.id.text,
                years
        );
        yearAdapter.setDropDownViewResource(R.layout.national_team_dropdown_item);
        seasonSpinner.setAdapter(yearAdapter);
        seasonSpinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Tint the arrow of the initially selected item once
                if (seasonSpinner.getSelectedView() != null) {
                    DrawableTinter.tintImageView(
                            getActivity(),
                            (ImageView) seasonSpinner.getSelectedView().findViewById(R.id.down_angle),
                            R.color.theme_primary
                    );
                }
                seasonSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Tint the arrow of the newly selected item
                DrawableTinter.tintImageView(
                        getActivity(),
                        (ImageView) selectedItemView.findViewById(R.id.down_angle),
                        R.color.theme_primary
                );
                category = (String) categorySpinner.getSelectedItem();
                season = (String) seasonSpinner.getSelectedItem();

                loadCategory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        viewStatsButton = statsView.findViewById(R.id.btn_view_stats);
        viewStatsButton.setOnClickListener(v -> onViewStatsClick(v));

        // Stats tables
        // Passing
        passingView = statsView.findViewById(R.id.stats_table_passing);
        // Each wrapper layout provides a label, a table and a no_items_view. The label text is set
        // here, and the BoxScoreTable keeps the TableLayout it draws into.
        TextView passingLabel = passingView.findViewById(R.id.label);
        passingLabel.setText("PASSING");
        passingTable = passingView.findViewById(R.id.table);
        passingAdapter = new BoxScoreTable(getActivity(), inflater, passingTable);
        passingEmptyView = passingView.findViewById(R.id.no_items_view);
        // Receiving
        receivingView = statsView.findViewById(R.id.stats_table_receiving);
        TextView receivingLabel = receivingView.findViewById(R.id.label);
        receivingLabel.setText("RECEIVING");
        receivingTable = receivingView.findViewById(R.id.table);
        receivingAdapter = new BoxScoreTable(getActivity(), inflater, receivingTable);
        receivingEmptyView = receivingView.findViewById(R.id.no_items_view);
        // Rushing
        rushingView = statsView.findViewById(R.id.stats_table_rushing);
        TextView rushingLabel = rushingView.findViewById(R.id.label);
        rushingLabel.setText("RUSHING");
        rushingTable = rushingView.findViewById(R.id.table);
        rushingAdapter = new BoxScoreTable(getActivity(), inflater, rushingTable);
        rushingEmptyView = rushingView.findViewById(R.id.no_items_view);
        // Defence
        defenceView = statsView.findViewById(R.id.stats_table_defence);
        TextView defenceLabel = defenceView.findViewById(R.id.label);
        defenceLabel.setText("DEFENCE");
        defenceTable = defenceView.findViewById(R.id.table);
        defenceAdapter = new BoxScoreTable(getActivity(), inflater, defenceTable);
        defenceEmptyView = defenceView.findViewById(R.id.no_items_view);
        // Field Goals
        fieldGoalsView = statsView.findViewById(R.id.stats_table_field_goals);
        TextView fieldGoalsLabel = fieldGoalsView.findViewById(R.id.label);
        fieldGoalsLabel.setText("FIELD GOALS & CONVERTS");
        fieldGoalsTable = fieldGoalsView.findViewById(R.id.table);
        fieldGoalsAdapter = new BoxScoreTable(getActivity(), inflater, fieldGoalsTable);
        fieldGoalsEmptyView = fieldGoalsView.findViewById(R.id.no_items_view);
        // Punting & Kickoffs
        kickingView = statsView.findViewById(R.id.stats_table_kicking);
        TextView kickoffsLabel = kickingView.findViewById(R.id.label);
        kickoffsLabel.setText("PUNTING & KICKOFFS");
        kickingTable = kickingView.findViewById(R.id.table);
        kickingAdapter = new BoxScoreTable(getActivity(), inflater, kickingTable);
        kickingEmptyView = kickingView.findViewById(R.id.no_items_view);
        // Punt & Kick Returns
        returnsView = statsView.findViewById(R.id.stats_table_returns);
        TextView returnsLabel = returnsView.findViewById(R.id.label);
        returnsLabel.setText("PUNT & KICK RETURNS");
        returnsTable = returnsView.findViewById(R.id.table);
        returnsAdapter = new BoxScoreTable(getActivity(), inflater, returnsTable);
        returnsEmptyView = returnsView.findViewById(R.id.no_items_view);

        statsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the toolbar from four inflations of the toolbar_tab layout, tints each selection
     * indicator with the timeline background colour, and wires clicks to selectTab. The stats tab
     * starts out marked as selected, but onCreateView calls selectTab right after, which resets
     * every indicator. Tabs are added as roster, stats, standings, and coaches only when its URL
     * resource is not empty.
     */
    private void setupTabs() {
        // Clears any existing tab views before new ones are added, so the container holds only the
        // tabs built below.
        toolbarContainer.removeAllViewsInLayout();

        statsTab = inflater.inflate(R.layout.toolbar_tab, toolbarContainer, false);
        TextView statsTabName = statsTab.findViewById(R.id.tab_name);
        statsTabName.setText(getResources().getString(R.string.team_toolbar_stats));
        ImageView statsTabIcon = statsTab.findViewById(R.id.tab_selected);
        // Tinting wraps the indicator's current drawable; selectTab later only toggles its
        // visibility, so the tint set here stays.
        statsTabIcon.setImageDrawable(DrawableTinter.tint(statsTabIcon.getDrawable(), getResources().getColor(R.color.timeline_background)));
        statsTabIcon.setVisibility(View.VISIBLE);
        statsTabName.setTypeface(Typeface.DEFAULT_BOLD);
        statsTab.setOnClickListener(v -> onStatsTabClick(v));

        standingsTab = inflater.inflate(R.layout.toolbar_tab, toolbarContainer, false);
        TextView standingsTabName = standingsTab.findViewById(R.id.tab_name);
        standingsTabName.setText(getResources().getString(R.string.team_toolbar_standings));
        ImageView standingsTabIcon = standingsTab.findViewById(R.id.tab_selected);
        standingsTabIcon.setImageDrawable(DrawableTinter.tint(standingsTabIcon.getDrawable(), getResources().getColor(R.color.timeline_background)));
        standingsTabIcon.setVisibility(View.GONE);
        standingsTab.setOnClickListener(v -> onStandingsTabClick(v));

        rosterTab = inflater.inflate(R.layout.toolbar_tab, toolbarContainer, false);
        TextView rosterTabName = rosterTab.findViewById(R.id.tab_name);
        rosterTabName.setText(getResources().getString(R.string.team_toolbar_roster));
        ImageView rosterTabIcon = rosterTab.findViewById(R.id.tab_selected);
        rosterTabIcon.setImageDrawable(DrawableTinter.tint(rosterTabIcon.getDrawable(), getResources().getColor(R.color.timeline_background)));
        rosterTabIcon.setVisibility(View.GONE);
        rosterTab.setOnClickListener(v -> onRosterTabClick(v));

        coachesTab = inflater.inflate(R.layout.toolbar_tab, toolbarContainer, false);
        TextView coachesTabName = coachesTab.findViewById(R.id.tab_name);
        coachesTabName.setText(getResources().getString(R.string.team_toolbar_coaches));
        ImageView coachesTabIcon = coachesTab.findViewById(R.id.tab_selected);
        coachesTabIcon.setImageDrawable(DrawableTinter.tint(coachesTabIcon.getDrawable(), getResources().getColor(R.color.timeline_background)));
        coachesTabIcon.setVisibility(View.GONE);
        coachesTab.setOnClickListener(v -> onCoachesTabClick(v));

        toolbarContainer.addView(rosterTab);
        toolbarContainer.addView(statsTab);
        toolbarContainer.addView(standingsTab);
        if (!getResources().getString(R.string.coaches_url).equals("")) {
            toolbarContainer.addView(coachesTab);
        }
    }

    /**
     * Pre-increments and returns the counter, so the first reply after a reset gets 1, and the
     * reply whose value equals expectedRequests is the last expected one. synchronized makes the
     * increment and the read one step under this fragment's lock.
     */
    synchronized int nextRequestId() {
      return ++requestCounter;
    }

    // region Inner Classes
    private class RosterTask extends AsyncTask<Void, Void, List<RosterPlayer>> {

        /**
         * RosterTask loads the roster off the main thread. doInBackground stores any
         * MySeatApiException in rosterError and returns null; onPostExecute then renders the list,
         * marks the roster failed and shows retry, or shows a generic dialog when there is neither
         * data nor error. The dialog branch leaves both flags false, so selecting the tab again
         * starts a new task. teamId is passed to getTeamRoster as given.
         */
        private long teamId;

        public RosterTask(long teamId) {
            this.teamId = teamId;
        }

        @Override
        public void onPostExecute(List<RosterPlayer> players) {
            // Cleared before the cancel check, so a finished or cancelled task never stops
            // selectTab from starting another.
            rosterTask = null;

            if (isCancelled()) {
                return;
            }

            if (rosterError == null && players != null) {
                // The roster layout is inflated fresh on each success and replaces whatever the
                // container held.
                View rosterView = inflater.inflate(R.layout.fragment_team_roster, rosterContainer, false);
                rosterContainer.removeAllViewsInLayout();
                rosterContainer.addView(rosterView);

                // The outer field, not a copy, becomes the list that RosterAdapter and sortRoster
                // share.
                TeamFragment.this.players = players;

                rosterRecycler = (RecyclerView) rosterView.findViewById(R.id.roster_recycler_view);
                rosterRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
                RosterAdapter adapter = new RosterAdapter();
                rosterRecycler.setAdapter(adapter);

                filterNameView = rosterView.findViewById(R.id.filter_name);
                filterNameView.setOnClickListener(view -> applyNameFilter(view));
                filterNumberView = rosterView.findViewById(R.id.filter_number);
                filterNumberView.setOnClickListener(view -> applyNumberFilter(view));

                // The first ordering is by last name. It must come after setAdapter because
                // sortRoster notifies the recycler's adapter.
                sortRoster(0);

                rosterLoaded = true;
                rosterContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                retryContainer.setVisibility(View.GONE);
                // From here on, onResume no longer reselects the current tab.
                rosterInitialized = true;
            } else if (rosterError != null) {
                rosterFailed = true;
                loadingView.setVisibility(View.GONE);
                retryContainer.setVisibility(View.VISIBLE);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.error_title))
                        .setMessage(getResources().getString(R.string.generic_error_message))
                        .setPositiveButton("OK", null)
                        .show();
            }
        }

        @Override
        protected List<RosterPlayer> doInBackground(Void... params) {
            try {
                // Cleared first so a failure from an earlier run does not mark this run as failed.
                rosterError = null;
                return MySeatApiClient.getInstanceWithTask(getActivity(), this).getTeamRoster(teamId);
            } catch (MySeatApiException e) {
                rosterError = e;
                return null;
            }
        }

        private void applyNameFilter(View view) {
            // Shows the name segment pressed and the number segment idle, then sorts by last name;
            // applyNumberFilter does the mirror image and sorts by number. Both act on outer
            // fields set in onPostExecute, so they work only after the roster has rendered.
            filterNameView.setBackgroundResource(R.drawable.white_tab_left_pressed);
            filterNameView.setTextColor(getResources().getColor(R.color.white));
            filterNumberView.setBackgroundResource(R.drawable.white_tab_right);
            filterNumberView.setTextColor(getResources().getColor(R.color.theme_primary));
            sortRoster(0);
        }

        private void applyNumberFilter(View view) {
            filterNameView.setBackgroundResource(R.drawable.white_tab_left);
            filterNameView.setTextColor(getResources().getColor(R.color.theme_primary));
            filterNumberView.setBackgroundResource(R.drawable.white_tab_right_pressed);
            filterNumberView.setTextColor(getResources().getColor(R.color.white));
            sortRoster(1);
        }

    }

    /**
     * Reads rows straight from the outer players field, so sortRoster's in-place swaps plus
     * notifyDataSetChanged are enough to refresh the list.
     */
    private class RosterAdapter extends RecyclerView.Adapter<PlayerViewHolder> {

        @Override
        public void onBindViewHolder(PlayerViewHolder holder, int position) {
            holder.bind(players.get(position));
        }

        @Override
        public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, since RecyclerView adds the row view itself.
            View itemView = inflater.inflate(R.layout.row_roster_player, parent, false);
            return new PlayerViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Before the roster loads, players is null and the list shows no rows.
            if (players == null) return 0;
            return players.size();
        }

    }

    /**
     * Caches the child views of one row layout, so rebinding a recycled row does no view lookups.
     */
    private class PlayerViewHolder extends RecyclerView.ViewHolder {

        View itemView;
        private ImageView image;
        private TextView playerName;
        private TextView playerNumber;
        private TextView numberLabel;
        private TextView position;
        private TextView height;
        private TextView weight;
        private TextView age;
        private TextView school;

        public PlayerViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.playerName = itemView.findViewById(R.id.player_name);
            this.playerNumber = itemView.findViewById(R.id.player_number);
            this.numberLabel = itemView.findViewById(R.id.player_number_label);
            this.position = itemView.findViewById(R.id.player_position);
            this.height = itemView.findViewById(R.id.player_height);
            this.weight = itemView.findViewById(R.id.player_weight);
            this.age = itemView.findViewById(R.id.player_age);
            this.school = itemView.findViewById(R.id.player_school);
        }

        /**
         * Fills one row from a RosterPlayer. Each show/hide branch sets its state explicitly
         * because a recycled holder keeps whatever visibility the previous player left.
         */
        public void bind(RosterPlayer player) {
            // fit sizes the image to the ImageView, centerInside keeps the whole picture visible,
            // and the silhouette shows while the image loads.
            Picasso.get()
                    .load(player.getImageUrl())
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.player_silhouette)
                    .into(this.image);
            this.playerName.setText(player.getFirstName().toUpperCase(Locale.US)
                    + " " + player.getLastName().toUpperCase(Locale.US));
            // hide number if empty
            if (player.getNumber().equals("")) {
                // Both the number and its label are hidden for a player with an empty number, and
                // shown again for the next player who has one.
                this.playerNumber.setVisibility(View.GONE);
                this.numberLabel.setVisibility(View.GONE);
            }
            else {
                this.numberLabel.setVisibility(View.VISIBLE);
                this.playerNumber.setVisibility(View.VISIBLE);
                this.playerNumber.setText(player.getNumber());
            }
            this.position.setText(player.getPositionFull());
            // Height is in inches and shown as feet'inches through integer division: 74 gives 74 /
            // 12 = 6 and 74 % 12 = 2, so "6'2".
            this.height.setText(player.getHeight() / 12 + "'" + player.getHeight() % 12);
            // Weight is shown with a "lbs" suffix and no space, e.g. 230 becomes "230lbs".
            this.weight.setText(player.getWeight() + "lbs");
            this.age.setText(String.valueOf(DateUtils.yearsSinceParsed(player.getBirthDate())));
            // hide missing school names
            if (player.getSchool() == null || player.getSchool().equals("null")) {
                // Treats both a Java null and the literal text "null" as a missing school.
                school.setVisibility(View.GONE);
            }
            else {
                this.school.setText(player.getSchool().toUpperCase(Locale.US));
                this.school.setVisibility(View.VISIBLE);
            }

            itemView.setClickable(true);
            // A new listener is set on each bind, replacing the one a recycled row held for its
            // previous player.
            itemView.setOnClickListener(new PlayerClickListener(player));
        }

    }

    /**
     * Fetches standings for one season label and draws them. The result pairs the list of
     * selectable seasons with the standings entries. Each success rebuilds the whole standings
     * layout, including a new season spinner, and splits the entries into east and west tables by
     * division name.
     */
    private class StandingsTask extends AsyncTask<String, Void, Pair<List<String>, List<Standing>>> {

        private long teamId;

        public StandingsTask(long teamId) {
            this.teamId = teamId;
        }

        @Override
        protected Pair<List<String>, List<Standing>> doInBackground(String... args) {
            // The error is cleared before the cancel check, so a task cancelled before it starts
            // returns null with no error, and onPostExecute is not reached for a cancelled task
            // anyway.
            standingsError = null;
            if (isCancelled()) {
                return null;
            }
            try {
                return MySeatApiClient
                        .getInstanceWithTask(getActivity(), this)
                        .getLeagueStandings(teamId, args[0]);
            } catch (MySeatApiException e) {
                // The error is kept for onPostExecute, which shows retry instead of the dialog.
                e.printStackTrace();
                standingsError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Pair<List<String>, List<Standing>> data) {
            // Cleared first so the next selectTab or season change can start a task even if this
            // one was cancelled.
            standingsTask = null;

            if (isCancelled()) {
                return;
            }

            if (standingsError == null && data != null) {
                // standings list
                View view = inflater.inflate(R.layout.fragment_team_standings, rosterContainer, false);
                // The new layout replaces the previous standings view and spinner each time.
                standingsContainer.removeAllViewsInLayout();
                standingsContainer.addView(view);

                seasonsSpinner = view.findViewById(R.id.seasons);
                westAdapter = new BoxScoreTable(getActivity(), inflater, (TableLayout) view.findViewById(R.id.table_standings_west));
                eastAdapter = new BoxScoreTable(getActivity(), inflater, (TableLayout) view.findViewById(R.id.table_standings_east));

                seasons = data.first;
                // The adapter wraps the seasons list returned in this result, so spinner positions
                // index directly into seasons.
                seasonAdapter = new ArrayAdapter<>(getActivity(), R.layout.season_picker_view, seasons);
                seasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                seasonsSpinner.setAdapter(seasonAdapter);
                // The listener is attached before the preselection below. After the first
                // "current" load, selectedSeason is still empty, so the reported season triggers
                // one more fetch for that label; after that fetch, the rebuilt spinner reports the
                // same label and no further fetch starts.
                seasonsSpinner.setOnItemSelectedListener(new SeasonSelectedListener());

                // preselect the default season
                if (!data.second.isEmpty()) {
                    // This local shadows the field of the same name and leaves it unchanged; it
                    // holds the season of the first entry, and the loop selects the matching
                    // spinner position if there is one.
                    String selectedSeason = data.second.get(0).getSeason();
                    for (int i = 0; i < seasons.size(); i++) {
                        if (seasons.get(i).equals(selectedSeason)) {
                            seasonsSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                List<BoxScoreTable.Row> westRowData = new ArrayList<>();
                List<BoxScoreTable.Row> eastRowData = new ArrayList<>();

                // The first header cell is empty because that column holds team names. PCT is
                // taken as an already formatted string.
                ArrayList<String> header = new ArrayList<>();
                header.add("");
                header.add("GP");
                header.add("W");
                header.add("L");
                header.add("T");
                header.add("PTS");
                header.add("PCT");
                header.add("STK");

                westRowData.add(new BoxScoreTable.Row(header));
                // The same header row object is the first row of both tables.
                eastRowData.add(new BoxScoreTable.Row(header));

                for (Standing standing : data.second) {
                    ArrayList<String> cells = new ArrayList<>();
                    cells.add(standing.getTeam().getRegionName());
                    // Games played is derived rather than read: 10 wins, 7 losses and 1 tie give
                    // 18.
                    cells.add(String.valueOf(standing.getWins() + standing.getLosses() + standing.getTies()));
                    cells.add(String.valueOf(standing.getWins()));
                    cells.add(String.valueOf(standing.getLosses()));
                    cells.add(String.valueOf(standing.getTies()));
                    cells.add(String.valueOf(standing.getStandingsPoints()));
                    cells.add(standing.getWinningPercentage());
                    cells.add(String.valueOf(standing.getStreak()));

                    // The comparison is exact and case-sensitive; every division name other than
                    // "East" goes to the west table.
                    if (standing.getDivisionName().equals("East")) {
                        eastRowData.add(new BoxScoreTable.Row(cells));
                    } else {
                        westRowData.add(new BoxScoreTable.Row(cells));
                    }
                }

                westAdapter.setRows(westRowData);
                eastAdapter.setRows(eastRowData);

                standingsLoaded = true;
                retryContainer.setVisibility(View.GONE);
                standingsContainer.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            } else if (standingsError != null) {
                standingsFailed = true;
                loadingView.setVisibility(View.GONE);
                retryContainer.setVisibility(View.VISIBLE);
            } else {
                // Reached when there is neither data nor an error, for example a null result. No
                // flag changes, so reopening the tab fetches again.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.error_title))
                        .setMessage(getResources().getString(R.string.generic_error_message))
                        .setPositiveButton("OK", null)
                        .show();
            }
        }

    }

    /**
     * Fetches standings again when the user picks a season other than the last one requested,
     * cancelling any running task first. A cancelled AsyncTask does not deliver onPostExecute, so
     * only the newest task's result is drawn.
     */
    private class SeasonSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String season = seasons.get(position);
            // The equality check is what stops the spinner's report of its own preselection from
            // starting a fetch loop.
            if (!season.equals(selectedSeason)) {
                selectedSeason = season;
                if (standingsTask != null) {
                    standingsTask.cancel(true);
                }
                // The same StandingsTask path as the first load, with the picked label passed as
                // the season argument.
                standingsTask = new StandingsTask(GameConfig.getSessionTimeout(getActivity()));
                standingsTask.execute(season);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Opens PlayerActivity for the row's player, passed as a Parcelable extra under "player". The
     * cast requires RosterPlayer to implement Parcelable.
     */
    private class PlayerClickListener implements View.OnClickListener {

        RosterPlayer player;

        public PlayerClickListener(RosterPlayer player) {
            this.player = player;
        }

        @Override
        public void onClick(View view) {
            Intent activity = new Intent(getActivity(), PlayerActivity.class);
            activity.putExtra("player", (Parcelable) player);
            startActivity(activity);
        }

    }

    private class SeasonAdapter extends ArrayAdapter<String> {
        /**
         * Passes the item layout, text view id and list straight to ArrayAdapter and adds no
         * behaviour of its own.
         */
        public SeasonAdapter(Context context, int resource, int textViewResourceId, List<String> objects) {
            super(context, resource, textViewResourceId, objects);
        }
    }
    // endregion

    @Override
    public void refresh() {
        // The only work done on refresh is recording the Team screen view.
        Analytics.tracker.trackScreen("Team");
    }

    /**
     * Reset once per fragment instance, unlike the per-view flags that onCreateView clears.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rosterInitialized = false;
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Flags are cleared on every view creation because reloadFragment keeps this instance and
        // its fields. Without this, a retry would show the old failed state again instead of
        // fetching.
        statsLoaded = false;
        standingsLoaded = false;
        rosterLoaded = false;
        coachesLoaded = false;
        teamLoaded = false;

        standingsFailed = false;
        rosterFailed = false;
        statsFailed = false;

        // Stored for later inflations by the tasks, the adapter and setupStatsViews, which run
        // after this method returns.
        this.inflater = inflater;

        View view = inflater.inflate(R.layout.fragment_team, container, false);

        toolbarContainer = view.findViewById(R.id.toolbar_tab_container);
        statsContainer = view.findViewById(R.id.stats_container);
        standingsContainer = view.findViewById(R.id.standings_container);
        rosterContainer = view.findViewById(R.id.roster_container);
        coachesContainer = view.findViewById(R.id.coaches_container);
        loadingView = view.findViewById(R.id.loading);
        retryContainer = view.findViewById(R.id.btn_retry_container);
        retryButton = view.findViewById(R.id.btn_retry);
        // The retry button's first compound drawable, its left icon, is tinted with the theme
        // colour and set back with its intrinsic bounds.
        Drawable drawable = retryButton.getCompoundDrawables()[0];
        drawable = DrawableTinter.tint(drawable, getResources().getColor(R.color.theme_primary));
        retryButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        retryButton.setOnClickListener(v -> reloadFragment(v));

        // setupTabs must run before selectTab, which reads the tab views it creates.
        setupTabs();
        selectTab("roster");

        return view;
    }

    /**
     * Cancels both tasks with interruption allowed and drops the references, so a leftover task's
     * result is never drawn into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (rosterTask != null) {
            rosterTask.cancel(true);
            rosterTask = null;
        }
        if (standingsTask != null) {
            standingsTask.cancel(true);
            standingsTask = null;
        }
    }

    /**
     * Both tasks are cancelled whenever the fragment leaves the foreground. Nulling the fields
     * lets selectTab start new ones on resume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (rosterTask != null) {
            rosterTask.cancel(true);
            rosterTask = null;
        }
        if (standingsTask != null) {
            standingsTask.cancel(true);
            standingsTask = null;
        }
    }

    /**
     * Until the roster has rendered, resume reselects the saved tab to restart a load that pause
     * cancelled. Example: pausing while the roster loads nulls rosterTask, and on resume
     * selectTab("roster") finds it null and starts a new task. Once the roster has rendered,
     * resume leaves the tabs as they are.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!rosterInitialized) {
            selectTab(currentTab);
        }
    }

}
