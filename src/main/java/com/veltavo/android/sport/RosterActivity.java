/*
 * Shows a team roster as a table of clickable rows, filled by a background task that onCreate
 * starts. RosterLoader fetches the roster through MySeatApiClient off the main thread and stores
 * any MySeatApiException in the shared loadError field. Back on the main thread it hides the
 * progress bar and builds the ad banner the first time. It then either shows an error dialog or
 * renders a header row plus one row per player. Each player row carries its RosterPlayer, which a
 * tap hands to PlayerActivity; onDestroy cancels the loader and the banner load.
 */
package com.veltavo.android.sport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.banner.BannerController;
import com.veltavo.android.model.RosterPlayer;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads and shows the team roster; tapping a player opens the player's details.
 */
public class RosterActivity extends Activity {

  // UI elements.
  private BoxScoreTable rosterTable;
  /**
   * Hidden in onPostExecute on success and on error alike, so it only covers the first wait for
   * the roster.
   */
  private ProgressBar progressBar;

  // Advertising variables.
  private ViewGroup adBanner;
  private View closeButton;
  private ViewGroup rootLayout;
  private BannerController bannerHelper;
  /**
   * Set before the first BannerController is built, so a later onPostExecute would not build a
   * second one.
   */
  private boolean bannerShown;

  /**
   * Non-null only while a load is pending: onCancelled and onPostExecute both clear it, so
   * onDestroy cancels only a task that is still running.
   */
  private RosterLoader loadTask;
  /**
   * Written on the background thread and read, then cleared, in onPostExecute; a non-null value
   * makes onPostExecute show a dialog and skip the table.
   */
  private MySeatApiException loadError;

  private class RosterLoader extends AsyncTask<Void, Void, List<RosterPlayer>> {

    /**
     * Reads the RosterPlayer stored as the tapped view's tag; a view with a null tag opens
     * nothing.
     */
    private void openPlayer(View which) {
      RosterPlayer player = (RosterPlayer) which.getTag();
      if (player != null) {
        Intent intent = new Intent(RosterActivity.this, PlayerActivity.class);
        // The cast selects the Parcelable overload of putExtra, so RosterPlayer must implement
        // Parcelable or this line throws ClassCastException.
        intent.putExtra("player", (Parcelable) player);
        startActivity(intent);
      }
    }

    @Override
    protected void onCancelled() {
      // Runs instead of onPostExecute once the task is cancelled, so the reference is cleared here
      // too.
      loadTask = null;
    }

    @Override
    protected List<RosterPlayer> doInBackground(Void... args) {
      // A task cancelled before it reached the background thread skips the network call entirely.
      if (isCancelled()) {
        return null;
      }

      try {
        // Load the team roster.
        long versionCode = GameConfig.getVersionCode(RosterActivity.this.getApplicationContext());
        return MySeatApiClient.getInstanceWithTask(RosterActivity.this, this)
            .getTeamRoster(versionCode);
      } catch (MySeatApiException sae) {
        sae.printStackTrace();
        // The error is kept for onPostExecute because the background thread cannot show a dialog.
        loadError = sae;
      }

      // A null result with loadError set means failure; onPostExecute checks the error first.
      return null;
    }

    @Override
    protected void onPostExecute(List<RosterPlayer> roster) {
      loadTask = null;
      progressBar.setVisibility(View.GONE);

      // Show the ad banner and then start loading the ad into it.
      if (!bannerShown) {
        bannerShown = true;
        bannerHelper =
            new BannerController(
                RosterActivity.this, "roster", adBanner, rootLayout, closeButton);
        bannerHelper.loadBanner();
      }

      // Checked before the roster, so a failed load never renders rows.
      if (loadError != null) {
        // Handle an API error by showing a dialog.
        new AlertDialog.Builder(RosterActivity.this)
            .setTitle("Error")
            .setMessage(loadError.getMessage())
            .setPositiveButton("OK", null)
            .show();
        loadError = null;
        return;
      }

      if (roster != null) {
        // Set up roster data.
        List<BoxScoreTable.Row> rows = new ArrayList<BoxScoreTable.Row>();
        List<String> titles = new ArrayList<String>();
        titles.add("#");
        titles.add("Name");
        titles.add("Position");
        rows.add(new BoxScoreTable.Row(titles));

        // Row cells are number, "first last" joined by one space, and position; a player numbered
        // "12" gives ["12", first + " " + last, position].
        for (RosterPlayer player : roster) {
          List<String> entries = new ArrayList<String>();
          entries.add(player.getNumber());
          entries.add(player.getFirstName() + " " + player.getLastName());
          entries.add(player.getPosition());
          rows.add(new BoxScoreTable.Row(player, entries));
        }

        // Attach the roster data to the roster table.
        rosterTable.renderRows(rows, view -> openPlayer(view));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceBundle) {
    super.onCreate(savedInstanceBundle);

    // Phones are locked to portrait; tablets keep free rotation.
    if (!getResources().getBoolean(R.bool.isTablet)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    bannerShown = false;

    setContentView(R.layout.activity_roster);

    Analytics.tracker.trackScreen("Roster");

    // UI elements.
    progressBar = (ProgressBar) findViewById(R.id.empty);

    // Set up the roster table.
    rosterTable = new BoxScoreTable(this, getLayoutInflater(), (TableLayout) findViewById(R.id.table_roster));
    rosterTable.setClickableRows(true);

    // Prepare the ad banner. It's not actually loaded here - the loader task handles that.
    rootLayout = (ViewGroup) findViewById(R.id.root);
    // Inflated without attaching to rootLayout, so the banner is not yet on screen; the view, its
    // close button and rootLayout go to BannerController after the roster loads.
    adBanner = (ViewGroup) getLayoutInflater().inflate(R.layout.row_ad_banner, rootLayout, false);
    closeButton = adBanner.findViewById(R.id.close_button);

    // Start loading data.
    loadTask = new RosterLoader();
    loadTask.execute();
  }

  @Override
  protected void onDestroy() {
    // Cancel the task when the UI is destroyed.
    if (loadTask != null) {
      // cancel(true) may interrupt the background thread; onCancelled then clears loadTask.
      loadTask.cancel(true);
    }
    if (bannerHelper != null) {
      // bannerHelper exists only after the first onPostExecute, so an early exit skips this.
      bannerHelper.cancelLoad(true);
    }
    super.onDestroy();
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
