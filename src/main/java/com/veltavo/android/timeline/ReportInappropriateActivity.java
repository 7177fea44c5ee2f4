/*
 * Lets the user report a memory or a comment with a typed reason. onCreate reads the "memory" and
 * "comment" parcelables from the extras, finds the reason field, and stores the value from
 * GameConfig.getSeatVersion in userId. The report menu action runs reportMemory when a memory is
 * present, and reportComment otherwise. Each report runs an AsyncTask that calls the API client
 * and finishes the activity on success, and shows any MySeatApiException in a dialog. A Flurry
 * session runs between onStart and onStop.
 */
package com.veltavo.android.timeline;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class ReportInappropriateActivity extends AppCompatActivity {
    private EditText reportField;
    private Memory memory;
    private Comment comment;
    /**
     * Holds the report request while it runs, and is cleared in onPostExecute.
     */
    private AsyncTask<Void, Void, MySeatApiException> pendingTask;
    private long userId;

    private static final String TAG = ReportInappropriateActivity.class.getSimpleName();

    /**
     * Sends the trimmed reason for the comment. The activity closes only after the request
     * succeeds, and errors are shown in a dialog.
     */
    private void reportComment() {
        // The reason is read and trimmed on the UI thread before the task starts, so "  spam " is
        // sent as "spam".
        final String reason = reportField.getText().toString().trim();

        pendingTask = new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
             protected MySeatApiException doInBackground(Void... params) {
                try {
                    MySeatApiClient client = MySeatApiClient.getInstanceWithTask(ReportInappropriateActivity.this, this);

                    // finish() is reached only if flagComment returns without throwing.
                    client.flagComment(comment, reason, userId);
                    ReportInappropriateActivity.this.finish();

                    return null;
                } catch (MySeatApiException e) {
                    // The exception is returned, not thrown, so onPostExecute can show it on the
                    // UI thread.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(MySeatApiException ex) {
                super.onPostExecute(ex);
                pendingTask = null;

                // A null result means the flag call succeeded and the activity is already
                // finishing, so no dialog is shown.
                if (ex != null) {
                    new AlertDialog.Builder(ReportInappropriateActivity.this)
                            .setTitle("Error")
                            .setMessage(ex.getMessage())
                            .setPositiveButton("OK", null).show();
                }
            }
        };

        pendingTask.execute((Void[]) null);
    }

    /**
     * Works like reportComment, but calls flagMemory for the stored memory.
     */
    private void reportMemory() {
        final String reason = reportField.getText().toString().trim();

        pendingTask = new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... params) {
                try {
                    MySeatApiClient client = MySeatApiClient.getInstanceWithTask(ReportInappropriateActivity.this, this);

                    client.flagMemory(memory, reason, userId);
                    finish();

                    return null;
                } catch (MySeatApiException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(MySeatApiException ex) {
                pendingTask = null;

                if (ex != null) {
                    new AlertDialog.Builder(ReportInappropriateActivity.this)
                            .setTitle("Error")
                            .setMessage(ex.getMessage())
                            .setPositiveButton("OK", null).show();
                }
            }
        };

        pendingTask.execute((Void[]) null);
    }

    protected void hideKeyboard() {
        // Uses the report field's window token to close the soft keyboard.
        View view = findViewById(R.id.report_comment);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Analytics.tracker.trackScreen("Report inappropriate");

        // Grab any user data passed in to this view
        Bundle args = getIntent().getExtras();
        if (args != null) {
            memory = args.<Memory>getParcelable("memory");
            comment = args.<Comment>getParcelable("comment");
        }

        setContentView(R.layout.activity_report_inappropriate);

        ActionBarStyler.styleTitle(this);

        // Configure the comment editors
        reportField = (EditText) findViewById(R.id.report_comment);

        // The value is stored as userId and sent with every flag request.
        userId = GameConfig.getSeatVersion(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The keyboard is hidden before going back, so it does not stay open over the previous
            // screen.
            hideKeyboard();
            onBackPressed();
            return true;
        }

        // Submit the report for the memory or the comment
        if (item.getItemId() == R.id.action_report) {
            // A memory wins when both are present. When neither is present, the item is still
            // consumed and nothing is sent.
            if (memory != null) {
                reportMemory();
            } else if (comment != null) {
                reportComment();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Clearing first keeps the report item from being added again each time the menu is
        // prepared.
        menu.clear();
        inflater.inflate(R.menu.report_action, menu);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The analytics session is opened in onStart and closed in onStop.
        FlurrySession.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurrySession.endSession(this);
    }

}
