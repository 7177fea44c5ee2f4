/*
 * Shows league standings for one season in two tables, East and West, with a spinner listing the
 * available seasons. onCreate starts a StandingsLoader for "current". The loader returns a pair of
 * season names and standings, then refills the spinner, points it at the loaded season and builds
 * both tables. Picking a different season in the spinner starts a new loader for it, while
 * selectedSeason stops a repeat pick from reloading. loadTask and loadError are shared between the
 * main thread and the loader, and the progress bar replaces the content while a load runs.
 */
package com.veltavo.android.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Standing;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself on the season spinner in onCreate.
 */
public class StandingsActivity extends Activity implements AdapterView.OnItemSelectedListener {

  private Spinner seasonSpinner;
  private ArrayAdapter<String> seasonAdapter;
  /**
   * Null until the first successful load; onItemSelected indexes into it by spinner position.
   */
  private List<String> seasons;
  /**
   * Starts as "", which matches no season name, so the first selection the spinner reports starts
   * a load.
   */
  private String selectedSeason;

  // UI.
  private View closeButton;
  private ProgressBar progressBar;
  private View contentView;
  private BoxScoreTable eastTable;
  private BoxScoreTable westTable;

  // Tasks.
  private StandingsLoader loadTask;
  /**
   * Reset at the start of each background run and cleared again after its dialog is shown.
   */
  private MySeatApiException loadError;

  /**
   * The parameter is the season to load; the result pairs the season names (first) with the
   * standings (second).
   */
  private class StandingsLoader extends AsyncTask<String, Void, Pair<List<String>, List<Standing>>> {
    @Override
    protected void onCancelled() {
      super.onCancelled();
      loadTask = null;
    }

    @Override
    protected void onPreExecute() {
      // Runs on the main thread before the fetch, hiding the tables for the length of the load.
      progressBar.setVisibility(View.VISIBLE);
      contentView.setVisibility(View.GONE);
    }

    @Override
    protected Pair<List<String>, List<Standing>> doInBackground(String... args) {
      // Cleared first so an error from an earlier load is not reported again.
      loadError = null;
      if (isCancelled()) {
        return null;
      }

      try {
        // Load the league standings.
        long version = GameConfig.getSessionTimeout(getApplicationContext());
        // args[0] is the string passed to execute: "current" from onCreate or a season name from
        // the spinner.
        return MySeatApiClient.getInstanceWithTask(StandingsActivity.this, this)
            .getLeagueStandings(version, args[0]);
      } catch (MySeatApiException saex) {
        saex.printStackTrace();
        loadError = saex;
      }
      return null;
    }

    @Override
    protected void onPostExecute(Pair<List<String>, List<Standing>> standings) {
      loadTask = null;

      // Returning here skips the visibility change at the end, so after an error the progress bar
      // stays up and the content stays hidden.
      if (loadError != null) {
        // Handle an API error by showing a dialog.
        new AlertDialog.Builder(StandingsActivity.this)
            .setTitle("Error")
            .setMessage(loadError.getMessage())
            .setPositiveButton("OK", null)
            .show();
        loadError = null;
        return;
      }

      // Set up the team information.
      if (standings != null) {
        // Update the spinner contents.
        seasons = standings.first;
        // The adapter is rebuilt from the season list returned by every successful load.
        seasonAdapter = new ArrayAdapter<>(
            StandingsActivity.this, R.layout.season_picker_view, seasons);
        seasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        seasonSpinner.setAdapter(seasonAdapter);

        // Set the spinner to point at the season of the loaded standings, if it is listed.
        if (!standings.second.isEmpty()) {
          String season = standings.second.get(0).getSeason();
          for (int i = 0; i < seasons.size(); ++i) {
            if (seasons.get(i).equals(season)) {
              seasonSpinner.setSelection(i);
              break;
            }
          }
        }

        List<BoxScoreTable.Row> eastRows = new ArrayList<BoxScoreTable.Row>();
        List<BoxScoreTable.Row> westRows = new ArrayList<BoxScoreTable.Row>();

        // Set up the standings content.
        List<String> titles = new ArrayList<String>();
        // The first column holds the team's region name, so its header is blank.
        titles.add("");
        titles.add("GP");
        titles.add("W");
        titles.add("L");
        titles.add("T");
        titles.add("PTS");
        titles.add("PCT");
        titles.add("STK");
        eastRows.add(new BoxScoreTable.Row(titles));
        // Both header rows are built from the same titles list.
        westRows.add(new BoxScoreTable.Row(titles));

        for (Standing standing : standings.second) {
          List<String> entries = new ArrayList<String>();
          entries.add(standing.getTeam().getRegionName());
          // Games played is derived: 10 wins, 4 losses and 2 ties give "16".
          entries.add(String.valueOf(
              standing.getWins() + standing.getLosses() + standing.getTies()));
          entries.add(String.valueOf(standing.getWins()));
          entries.add(String.valueOf(standing.getLosses()));
          entries.add(String.valueOf(standing.getTies()));
          entries.add(String.valueOf(standing.getStandingsPoints()));
          entries.add(standing.getWinningPercentage());
          entries.add(String.valueOf(standing.getStreak()));
          // Any division name other than exactly "East" goes to the West table.
          if (standing.getDivisionName().equals("East")) {
            eastRows.add(new BoxScoreTable.Row(entries));
          } else {
            westRows.add(new BoxScoreTable.Row(entries));
          }
        }

        westTable.setRows(westRows);
        eastTable.setRows(eastRows);
      }

      // Also reached when the result is null without an error, which shows the tables unchanged.
      contentView.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
  }

  private void onCloseClicked(View unusedButton) {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceBundle) {
    super.onCreate(savedInstanceBundle);

    if (!getResources().getBoolean(R.bool.isTablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    setContentView(R.layout.activity_standings);

    Analytics.tracker.trackScreen("Standings");

    // Set up the close button and the season chooser.
    closeButton = findViewById(R.id.btn_close);
    // The close button simply finishes the activity.
    closeButton.setOnClickListener((v) -> onCloseClicked(v));
    selectedSeason = "";
    seasonSpinner = (Spinner) findViewById(R.id.seasons);
    seasonSpinner.setOnItemSelectedListener(this);

    // UI elements.
    progressBar = (ProgressBar) findViewById(R.id.empty);

    // Set up the team standings table.
    westTable =
        new BoxScoreTable(
            this, getLayoutInflater(), (TableLayout) findViewById(R.id.table_standings_west));
    eastTable =
        new BoxScoreTable(
            this, getLayoutInflater(), (TableLayout) findViewById(R.id.table_standings_east));

    contentView = findViewById(R.id.container);

    // Start loading data.
    loadTask = new StandingsLoader();
    loadTask.execute("current");
  }

  @Override
  protected void onDestroy() {
    // Cancel the task when the UI is destroyed.
    if (loadTask != null) {
      // Only the loader referenced in loadTask, the one started last, is cancelled here.
      loadTask.cancel(true);
    }
    super.onDestroy();
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // The position indexes seasons, the list that backs the spinner's adapter.
    String newSeason = seasons.get(position);
    if (!newSeason.equals(selectedSeason)) {
      selectedSeason = newSeason;

      // A new season was selected - load data from the server.
      loadTask = new StandingsLoader();
      loadTask.execute(selectedSeason);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // Nothing.
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle Up navigation.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurrySession.startSession(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    FlurrySession.endSession(this);
  }
}
