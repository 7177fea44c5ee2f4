/*
 * Fetches the events that have predictions once and flattens each into a header row followed by
 * one row per prediction, shown in a list with two row types. LoadTask fetches with GameConfig's
 * version code and builds the Row list in onPostExecute. RowAdapter picks the layout and text by
 * whether a row has a prediction. Only prediction rows are clickable, and onRowClicked passes the
 * prediction and its event to PredictionDetailsActivity.
 */
package com.veltavo.android.prediction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.EventPredictions;
import com.veltavo.android.model.Prediction;
import com.veltavo.android.model.PredictionPrize;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Predict and win: the team's events that have predictions, each with its prizes and its
 * predictions; a prediction opens PredictionDetailsActivity.
 */
public class PredictionListActivity extends AppCompatActivity {

    private RowAdapter adapter;
    /**
     * Non-null while the fetch runs, so that onDestroy can cancel it; onPostExecute sets it back
     * to null.
     */
    private LoadTask loadTask;
    private ProgressBar loading;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Prediction List");
        setContentView(R.layout.activity_prediction_list);
        setTitle(R.string.main_menu_predict_and_win);
        ActionBarStyler.styleTitle(this);

        loading = findViewById(R.id.loading);
        emptyView = findViewById(R.id.no_predictions);
        ListView list = findViewById(R.id.list);
        adapter = new RowAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onRowClicked(adapter.getItem(position)));

        loadTask = new LoadTask();
        loadTask.execute();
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
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private void onRowClicked(Row row) {
        // The adapter also disables header rows; this check keeps a header tap from opening
        // anything.
        if (row.prediction != null) {
            Intent intent = new Intent(this, PredictionDetailsActivity.class);
            intent.putExtra("prediction_id", row.prediction.getId());
            // The id is sent on its own as well as inside the prediction.
            intent.putExtra("prediction", (Parcelable) row.prediction);
            intent.putExtra("event", (Parcelable) row.event);
            startActivity(intent);
        }
    }

    /** A header row (event set, prediction null) or a prediction of that event. */
    private static class Row {
        final Event event;
        final Prediction prediction;
        /**
         * Filled only on header rows; prediction rows leave it null, and getView reads it only for
         * headers.
         */
        final List<PredictionPrize> prizes;

        Row(Event event, Prediction prediction, List<PredictionPrize> prizes) {
            this.event = event;
            this.prediction = prediction;
            this.prizes = prizes;
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, MySeatApiException> {
        private List<EventPredictions> results;

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                // Runs off the main thread; results is read only in onPostExecute, after a null
                // error.
                results = MySeatApiClient.getInstanceWithTask(PredictionListActivity.this, this)
                        .getPredictionEvents(GameConfig.getVersionCode(PredictionListActivity.this));
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            loadTask = null;
            loading.setVisibility(View.GONE);
            if (error != null) {
                new AlertDialog.Builder(PredictionListActivity.this)
                        .setMessage(error.getMessage())
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                        .show();
                return;
            }
            // Example: two events with three and one predictions give a header, three rows, a
            // header and one row, six rows in all. An event with no predictions still gets its
            // header.
            List<Row> rows = new ArrayList<>();
            for (EventPredictions eventPredictions : results) {
                rows.add(new Row(eventPredictions.getEvent(), null, eventPredictions.getPrizes()));
                for (Prediction prediction : eventPredictions.getPredictions()) {
                    rows.add(new Row(eventPredictions.getEvent(), prediction, null));
                }
            }
            adapter.addAll(rows);
            // The empty view shows only when the server returned no events at all.
            emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class RowAdapter extends ArrayAdapter<Row> {
        /**
         * Built once per adapter and reused for every row; the pattern gives the month, the day,
         * then the hour with an AM or PM marker, in the device locale.
         */
        private final SimpleDateFormat endFormat = new SimpleDateFormat("MMM d @ ha", Locale.getDefault());

        RowAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public int getViewTypeCount() {
            // There are two layouts, so the ListView keeps separate recycle pools and getView
            // never receives a header view for an item row.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).prediction == null ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so they neither highlight nor fire the item click listener.
            return getItem(position).prediction != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = getItem(position);
            if (convertView == null) {
                // convertView is inflated only when null. Because of the view types, a recycled
                // view already matches this row's layout.
                convertView = getLayoutInflater().inflate(row.prediction == null
                        ? R.layout.row_prediction_list_header : R.layout.row_prediction_list_item, parent, false);
            }
            TextView title = convertView.findViewById(R.id.title);
            TextView subtitle = convertView.findViewById(R.id.subtitle);
            if (row.prediction == null) {
                title.setText(row.event.getTitle());
                StringBuilder prizes = new StringBuilder();
                for (PredictionPrize prize : row.prizes) {
                    // The localized prizes label and a colon come before the first prize title,
                    // and the rest are joined with commas. With no prizes, the subtitle falls back
                    // to the event's short date.
                    prizes.append(prizes.length() == 0 ? getString(R.string.prizes) + ": " : ", ").append(prize.getTitle());
                }
                subtitle.setText(prizes.length() > 0 ? prizes.toString() : row.event.getShortDateString());
            } else {
                title.setText(row.prediction.getTitle());
                Date end = row.prediction.getPredictionEndDate();
                if (end != null) {
                    // An end time already past picks the ended text, otherwise the ends text,
                    // followed by the formatted end.
                    subtitle.setText(getString(end.before(new Date()) ? R.string.prediction_ended : R.string.prediction_ends)
                            + " " + endFormat.format(end));
                } else {
                    // Cleared so that a recycled row does not keep another prediction's end time.
                    subtitle.setText("");
                }
            }
            return convertView;
        }
    }
}
