/*
 * Fetches the team for the app's configured version code and shows its stadium map image in an
 * image fragment. The MapLoadTask field and the mapLoadDone flag let the load be cancelled when
 * the screen leaves the foreground and restarted on resume until one attempt has completed.
 */
package com.veltavo.android.stadium;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.media.ImageItemFragment;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class StadiumSeatingMapActivity extends AppCompatActivity {

    private MapLoadTask mapLoader;
    /**
     * Set by any completed attempt, including a failed one, so an error is not retried on resume.
     */
    private boolean mapLoadDone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seating_map);

        ActionBarStyler.styleTitle(this);

        // The load starts on creation; any of onPause, onStop or onDestroy cancels it, and
        // resuming restarts it until it has completed.
        mapLoader = new MapLoadTask();
        // onResume then finds this task non-null and does not start a second one.
        mapLoader.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapLoader != null && !mapLoader.isCancelled()){
            mapLoader.cancel(true);
            mapLoader = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapLoader != null && !mapLoader.isCancelled()){
            mapLoader.cancel(true);
            mapLoader = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.tracker.trackScreen("Seating Map");
        if (mapLoader == null && !mapLoadDone) {
            mapLoader = new MapLoadTask();
            mapLoader.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapLoader != null && !mapLoader.isCancelled()){
            mapLoader.cancel(true);
            mapLoader = null;
        }
    }

    /**
     * Inner class, so it can read the activity's context and reset its fields.
     */
    public class MapLoadTask extends AsyncTask<Void, Void, Team> {

        private MySeatApiException error;

        @Override
        protected Team doInBackground(Void... params) {
            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(StadiumSeatingMapActivity.this, this);
                // Failures are kept in error and null is returned. onPostExecute then shows the
                // message.
                return client.getTeam(GameConfig.getVersionCode(StadiumSeatingMapActivity.this));
            } catch (MySeatApiException e) {
                error = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(Team team) {
            // A cancelled task skips this method, which leaves mapLoadDone false so the next
            // resume retries.
            mapLoader = null;
            mapLoadDone = true;
            if (error != null || team == null) {
                if (error != null) {
                    Toast.makeText(StadiumSeatingMapActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // No image is shown when the team has no stadium or no map URL.
            if (team.getStadium() != null && team.getStadium().getStadiumMapImageUrl() != null) {
                String imageUrl = team.getStadium().getStadiumMapImageUrl();
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.image_fragment, ImageItemFragment.newInstance(imageUrl, false))
                        .commit();
            }

        }
    }
}
