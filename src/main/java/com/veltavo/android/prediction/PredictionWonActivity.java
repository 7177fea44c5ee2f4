/*
 * Loads one prediction prize and then lets the winner send a shipping address for it. Both network
 * steps run as AsyncTasks through startTask, which allows only one at a time through the shared
 * task field. PrizeLoadTask starts in onCreate, and the send button starts ShippingTask. The
 * shipping form appears only after the prize has loaded, and it hides again once the address is
 * accepted.
 */
package com.veltavo.android.prediction;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.PredictionPrize;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Opened from a "prediction_won" push: shows the prize won ("prediction_prize_id" of the event
 * "event_id") and sends the winner's shipping address for it.
 */
public class PredictionWonActivity extends AppCompatActivity {

    /**
     * -1 when the intent has no prize id; the value is sent as it is to both fetchPredictionPrize
     * and submitPrizeShipping.
     */
    private long prizeId;
    private long eventId;
    private PredictionPrize prize;
    /**
     * Set while either task runs; startTask checks it and each onPostExecute clears it.
     */
    private AsyncTask<Void, Void, MySeatApiException> task;
    private ImageView image;
    private TextView title, description;
    private View form, sendButton;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Prediction Won");
        setContentView(R.layout.activity_prediction_won);
        ActionBarStyler.styleTitle(this);

        image = findViewById(R.id.image);
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        form = findViewById(R.id.shipping_form);
        sendButton = findViewById(R.id.btn_send);
        loading = findViewById(R.id.loading);
        // startTask ignores a tap while the prize still loads or while a send is running.
        sendButton.setOnClickListener(v -> startTask(new ShippingTask()));

        prizeId = getIntent().getLongExtra("prediction_prize_id", -1);
        eventId = getIntent().getLongExtra("event_id", -1);
        // An event extra, when present, overrides event_id and supplies the title; otherwise the
        // title is left unset.
        Event event = getIntent().getParcelableExtra("event");
        if (event != null) {
            eventId = event.getId();
            setTitle(event.getTitle());
        }
        startTask(new PrizeLoadTask());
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
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    private void startTask(AsyncTask<Void, Void, MySeatApiException> newTask) {
        // A second task is dropped, not queued, and the loading indicator is left as the running
        // task set it.
        if (task == null) {
            task = newTask;
            loading.setVisibility(View.VISIBLE);
            newTask.execute();
        }
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                .show();
    }

    private String text(int id) {
        // The id must name an EditText in this layout, or the cast throws.
        return ((EditText) findViewById(id)).getText().toString();
    }

    private class PrizeLoadTask extends AsyncTask<Void, Void, MySeatApiException> {
        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                prize = MySeatApiClient.getInstanceWithTask(PredictionWonActivity.this, this).fetchPredictionPrize(eventId, prizeId);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            task = null;
            loading.setVisibility(View.GONE);
            // A null prize without an exception also counts as failure. The form stays hidden, so
            // no address can be sent for a prize that never loaded.
            if (error != null || prize == null) {
                showMessage(error != null ? error.getMessage() : getString(R.string.generic_error_message));
                return;
            }
            title.setText(getString(R.string.prize_won, prize.getTitle()));
            description.setText(prize.getDescription());
            if (prize.getPicture() != null) {
                // The picture is asked for at 400 by 400, and the image view is made visible only
                // when a picture exists.
                LogoImageLoader.withUrl(PredictionWonActivity.this, prize.getPicture().getBestImage(400, 400).getSourceURL()).loadInto(image);
                image.setVisibility(View.VISIBLE);
            }
            form.setVisibility(View.VISIBLE);
        }
    }

    private class ShippingTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final List<Pair<String, String>> args = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The fields are read here, on the main thread before doInBackground, so the
            // background step works from this copy of the form.
            args.add(new Pair<>("shipping_name", text(R.id.shipping_name)));
            args.add(new Pair<>("shipping_street", text(R.id.shipping_street)));
            args.add(new Pair<>("shipping_city", text(R.id.shipping_city)));
            args.add(new Pair<>("shipping_state", text(R.id.shipping_state)));
            args.add(new Pair<>("shipping_zip", text(R.id.shipping_zip)));
            args.add(new Pair<>("shipping_phone", text(R.id.shipping_phone)));
        }

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                // The address is sent with the prize id only; eventId is not part of this request.
                MySeatApiClient.getInstanceWithTask(PredictionWonActivity.this, this).submitPrizeShipping(prizeId, args);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            task = null;
            loading.setVisibility(View.GONE);
            // On failure the form stays visible with the entered text, so the user can send again.
            if (error != null) {
                showMessage(error.getMessage());
            } else {
                // Hiding the form after success keeps the same address from being sent twice.
                form.setVisibility(View.GONE);
                showMessage(getString(R.string.prize_shipping_sent));
            }
        }
    }
}
