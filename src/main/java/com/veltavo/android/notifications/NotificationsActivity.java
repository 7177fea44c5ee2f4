/*
 * Pages the user's notifications from MySeatApiClient into a list, one LoadTask at a time.
 * onCreate requests the first page, and the scroll listener asks for the next one whenever the
 * last row comes into view; loadMore passes the id of the last loaded row so each request
 * continues from what is already shown. The loadTask and hasMore fields form a shared gate: a task
 * starts only when none is pending and the previous page was full. onPostExecute clears loadTask
 * so the next scroll can load again.
 */
package com.veltavo.android.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Notification;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.android.util.prefs.NotificationHelper;
import com.veltavo.gherbo.R;

import java.util.List;

/**
 * The signed-in user's notifications, newest first, 20 a page. Opening the inbox marks what it
 * shows as read; tapping one opens its target through NotificationHelper.
 */
public class NotificationsActivity extends AppCompatActivity {
    /**
     * A page of exactly this size tells onPostExecute that more may follow; a shorter page ends
     * paging.
     */
    private static final int PAGE_SIZE = 20;

    private NotificationAdapter adapter;
    private LoadTask loadTask;
    /**
     * Starts true so the first loadMore runs. onPostExecute then sets it from the page size, and
     * sets it false after an error so scrolling stops retrying.
     */
    private boolean hasMore = true;
    private ProgressBar loading;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Notifications");
        setContentView(R.layout.activity_notifications);
        setTitle(R.string.main_menu_notifications);
        ActionBarStyler.styleTitle(this);

        loading = findViewById(R.id.loading);
        emptyView = findViewById(R.id.no_notifications);
        ListView list = findViewById(R.id.list);
        adapter = new NotificationAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openNotification(adapter.getItem(position)));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback once the last row is on screen. The
                // totalItemCount guard keeps an empty list from triggering it, and loadMore's own
                // guard drops repeats while a page loads. With 20 rows, first visible 14 and 6
                // visible, 14 + 6 = 20 reaches the end and loads.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadMore();
                }
            }
        });
        // The adapter is still empty here, so this call sends a null maxId and fetches the newest
        // page.
        loadMore();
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
        // cancel(true) stops the pending request, and a cancelled AsyncTask skips onPostExecute,
        // so no views of the destroyed screen are touched.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private void loadMore() {
        if (loadTask == null && hasMore) {
            // The list is newest first, so the last row holds the oldest id loaded so far; null
            // asks for the first page.
            Long maxId = adapter.getCount() > 0 ? adapter.getItem(adapter.getCount() - 1).getId() : null;
            loadTask = new LoadTask(maxId);
            loading.setVisibility(View.VISIBLE);
            loadTask.execute();
        }
    }

    private void openNotification(Notification notification) {
        // Falls back to 0 when the notification carries no extra or its extra has no event.
        long eventId = notification.getExtra() != null && notification.getExtra().getEvent() != null
                ? notification.getExtra().getEvent().getId() : 0;
        // Opening the inbox already marked every notification read, so none is dismissed here.
        Intent intent = NotificationHelper.createIntent(this, notification.getId(), notification.getType(),
                notification.getTargetId(), false, eventId, notification.getExtra(), notification.getDeepLink());
        // createIntent may return null, and then the tap does nothing.
        if (intent != null) {
            startActivity(intent);
        }
    }

    private class LoadTask extends AsyncTask<Void, Void, MySeatApiException> {
        private final Long maxId;
        private List<Notification> page;

        LoadTask(Long maxId) {
            this.maxId = maxId;
        }

        @Override
        protected MySeatApiException doInBackground(Void... params) {
            MySeatApiClient client = MySeatApiClient.getInstanceWithTask(NotificationsActivity.this, this);
            long userId = client.getUserId();
            try {
                page = client.getNotifications(userId, maxId, PAGE_SIZE);
                // The first page marks everything up to its newest notification as read.
                if (maxId == null && !page.isEmpty()) {
                    PrefsStore.setNotificationCount(NotificationsActivity.this,
                            client.getNotificationCount(userId, page.get(0).getId()));
                }
            } catch (MySeatApiException e) {
                // The exception is returned rather than thrown, so that onPostExecute can show it
                // on the main thread.
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MySeatApiException error) {
            // Cleared first, on error as well, so that a later scroll can start another page.
            loadTask = null;
            loading.setVisibility(View.GONE);
            if (error != null) {
                hasMore = false;
                new AlertDialog.Builder(NotificationsActivity.this)
                        .setMessage(error.getMessage())
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, id) -> dialog.cancel())
                        .show();
                return;
            }
            // Example: a page of 20 keeps paging open; a page of 7, or an empty one, is the last.
            hasMore = page.size() == PAGE_SIZE;
            adapter.addAll(page);
            // The empty message shows only when nothing at all has loaded, not when a later page
            // comes back empty.
            emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private class NotificationAdapter extends ArrayAdapter<Notification> {
        NotificationAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they come, so every field below is set on both branches
            // and no value from a previous notification stays behind.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_notification, parent, false);
            }
            Notification notification = getItem(position);
            ImageView avatar = convertView.findViewById(R.id.avatar);
            TextView message = convertView.findViewById(R.id.message);
            TextView time = convertView.findViewById(R.id.time);
            if (notification.getFromUser() != null && notification.getFromUser().getPicture() != null) {
                // Loads the sender's picture, asked for at 100 by 100, or the default avatar when
                // the sender or the picture is missing.
                LogoImageLoader.withUrl(getContext(), notification.getFromUser().getPicture().getBestImage(100, 100).getSourceURL()).loadInto(avatar);
            } else {
                LogoImageLoader.withResource(getContext(), R.drawable.default_avatar).loadInto(avatar);
            }
            message.setText(notification.getMessage());
            // Unread notifications stand out in bold.
            message.setTypeface(null, notification.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            // A notification without a date shows an empty time rather than keeping a recycled
            // row's text.
            time.setText(notification.getDatetime() != null ? DateUtils.timeAgo(notification.getDatetime()) : "");
            return convertView;
        }
    }
}
