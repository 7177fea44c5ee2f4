/*
 * Reads the promo id from the deep link's "id" query parameter, logs the screen and fetches the
 * promo on a background PromoLoadTask. The task's onPostExecute either shows an error dialog or
 * fills the views through showPromo. loadTask holds the running fetch and is cleared when it
 * finishes or is cancelled. onStop cancels a running fetch and parks it in stoppedTask, and
 * onRestart starts a fresh task for the same id, so a fetch cut off by leaving the screen is
 * repeated on return. The target button opens its link through an ACTION_VIEW intent.
 */
package com.veltavo.android.promo;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Promo;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * One promo, opened by the promos deep link with its id: picture, title, subtitle, description
 * and a button that opens the promo's target.
 */
public class PromoDetailsActivity extends AppCompatActivity {

    /**
     * The fetch in flight, or null once it has posted its result or been cancelled.
     */
    private PromoLoadTask loadTask;
    /**
     * Set by onStop only when a fetch was still running; onRestart reads its id and then clears
     * it, so the fetch is repeated just once.
     */
    private PromoLoadTask stoppedTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_details);
        ActionBarStyler.styleTitle(this);

        // -1 stands for a missing or unparsable id, and the screen log and the fetch still go
        // ahead with it.
        long promoId = -1;
        Uri data = getIntent().getData();
        if (data != null && data.getQueryParameter("id") != null) {
            try {
                promoId = Long.parseLong(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                promoId = -1;
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("promo_id", String.valueOf(promoId));
        Analytics.tracker.trackScreen("Promo Details", params);

        loadTask = new PromoLoadTask(promoId);
        loadTask.execute();
    }

    private void showPromo(Promo promo) {
        setTitle(promo.getScreenTitle());
        ((TextView) findViewById(R.id.title)).setText(promo.getTitle());
        ((TextView) findViewById(R.id.subtitle)).setText(promo.getSubtitle());
        ((TextView) findViewById(R.id.description)).setText(promo.getDescription());

        ImageView imageView = findViewById(R.id.image);
        if (promo.getPicture() != null) {
            int width = ScreenMetrics.getInstance(this).getWidth();
            // Asks the picture for a square image as wide as the screen (1080 by 1080 on a
            // 1080-pixel-wide screen) and lets Picasso load its URL into the view.
            Picasso.get().load(promo.getPicture().getBestImage(width, width).getSourceURL()).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        Button targetButton = findViewById(R.id.btn_target);
        // A null or empty target hides the button, so there is never a button that opens nothing.
        if (promo.getTarget() != null && !promo.getTarget().equals("")) {
            targetButton.setText(promo.getTargetText());
            targetButton.setVisibility(View.VISIBLE);
            targetButton.setOnClickListener(v -> openTarget(promo.getTarget()));
        } else {
            targetButton.setVisibility(View.GONE);
        }
    }

    private void openTarget(String target) {
        try {
            // ACTION_VIEW lets the system pick an app for the link; when no app can handle it, the
            // toast appears instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (stoppedTask != null) {
            // A new task is needed because an AsyncTask can be executed only once; the cancelled
            // one only supplies its promo id.
            loadTask = new PromoLoadTask(stoppedTask.promoId);
            stoppedTask = null;
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            // The task is parked before it is cancelled so onRestart can still read its id; a
            // cancelled AsyncTask runs onCancelled instead of onPostExecute, so it never touches
            // the views.
            stoppedTask = loadTask;
            loadTask.cancel(true);
        }
        super.onStop();
    }

    private class PromoLoadTask extends AsyncTask<Void, Void, Promo> {
        private final long promoId;
        private MySeatApiException error;

        PromoLoadTask(long promoId) {
            this.promoId = promoId;
        }

        @Override
        protected Promo doInBackground(Void... params) {
            try {
                // Runs off the main thread, so a MySeatApiException is only kept here and shown
                // later by onPostExecute on the main thread.
                return MySeatApiClient.getInstanceWithTask(PromoDetailsActivity.this, this).fetchPromo(promoId);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Promo promo) {
            // Cleared first so the fetch counts as done whatever the outcome; a null promo with no
            // error leaves the screen as it is.
            loadTask = null;
            if (error != null) {
                new AlertDialog.Builder(PromoDetailsActivity.this)
                        .setTitle(error.getTitle())
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (promo != null) {
                showPromo(promo);
            }
        }

        @Override
        protected void onCancelled() {
            // The identity check matters: by the time the cancelled task reports, onRestart may
            // already have put a new task in loadTask, and that one must not be cleared.
            if (loadTask == this) {
                loadTask = null;
            }
        }
    }
}
