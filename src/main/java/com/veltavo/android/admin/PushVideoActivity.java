package com.veltavo.android.admin;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.text.SimpleDateFormat;

/**
 * Sends a push notification about the "video" extra: to all users, to members only, or as a test
 * to the given email addresses. A video that was already pushed cannot be pushed again.
 */
public class PushVideoActivity extends AppCompatActivity {

    private Video video;
    private PushTask pushTask;
    private EditText message;
    private ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Admin Push Video");
        setContentView(R.layout.activity_push_video);
        setTitle(R.string.send_push_notification);
        ActionBarStyler.styleTitle(this);

        video = getIntent().getParcelableExtra("video");
        ((TextView) findViewById(R.id.video_title)).setText(video.getTitle());
        message = findViewById(R.id.message);
        message.setText(video.getTitle());
        loading = findViewById(R.id.loading);
        Button sendAll = findViewById(R.id.btn_send_all);
        Button sendMembers = findViewById(R.id.btn_send_members);
        Button sendTest = findViewById(R.id.btn_send_test);
        sendAll.setOnClickListener(v -> confirmPush("all", getString(R.string.video_push_all_users)));
        sendMembers.setOnClickListener(v -> confirmPush("members", getString(R.string.video_push_members_only)));
        sendTest.setOnClickListener(v -> askTestEmails());

        if (video.getPushNotificationDateTime() != null) {
            String date = new SimpleDateFormat("MMM d h:mm a, yyyy").format(video.getPushNotificationDateTime());
            TextView cannotResend = findViewById(R.id.cannot_resend);
            cannotResend.setText(getString(R.string.notification_pushed_on) + "\n" + date + "\n" + getString(R.string.cannot_be_resent));
            cannotResend.setVisibility(View.VISIBLE);
            sendAll.setEnabled(false);
            sendMembers.setEnabled(false);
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
    protected void onDestroy() {
        if (pushTask != null) {
            pushTask.cancel(true);
        }
        super.onDestroy();
    }

    private boolean hasMessage() {
        if (message.getText().toString().trim().equals("")) {
            showMessage(getString(R.string.message_required));
            return false;
        }
        return true;
    }

    private void confirmPush(String target, String audience) {
        if (hasMessage()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.send_push_notification)
                    .setMessage(audience + "?")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> push(target, null))
                    .show();
        }
    }

    private void askTestEmails() {
        if (hasMessage()) {
            EditText emails = new EditText(this);
            emails.setSingleLine();
            User user = MySeatApiClient.getInstance(this).getCurrentUser();
            if (user != null) {
                emails.setText(user.getEmail());
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.send_test_notification)
                    .setMessage(R.string.enter_emails_separated_commas)
                    .setView(emails)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, (dialog, which) -> push("test", emails.getText().toString()))
                    .show();
        }
    }

    private void push(String target, String users) {
        if (pushTask == null) {
            pushTask = new PushTask(target, users);
            loading.setVisibility(View.VISIBLE);
            pushTask.execute();
        }
    }

    private void showMessage(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> dialog.cancel())
                .show();
    }

    private class PushTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final String target;
        private final String users;
        private final String text;

        PushTask(String target, String users) {
            this.target = target;
            this.users = users;
            this.text = message.getText().toString();
        }

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            try {
                MySeatApiClient.getInstanceWithTask(PushVideoActivity.this, this).sendPushCampaign(video.getId(), text, target, users);
            } catch (MySeatApiException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            pushTask = null;
            loading.setVisibility(View.GONE);
            showMessage(error == null ? getString(R.string.video_push_notification_success_message) : error.getMessage());
        }
    }
}
