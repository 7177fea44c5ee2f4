/*
 * Shows one post with its comments and keeps the post in step with changes made from here. The
 * post comes from an intent extra, or MemoryLoadTask fetches it when only a deep link with an "id"
 * query parameter is given. showMemory wraps the post in a TimelineItem and binds it to the
 * MemoryCellHolder. A returned comment (113), a returned post (111) or a deleted comment (114)
 * changes the held memory. The screen then rebinds it and writes it to PrefsStore, so the cached
 * timeline matches. The ResultListener callbacks refresh the screen or close it.
 */
package com.veltavo.android.memory;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.holders.MemoryCellHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.user.AccountDeactivator;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.gherbo.R;

import java.util.List;
import java.util.Map;

/**
 * One post with all its comments. Opened with the post ("memory", or
 * "com.veltavo.android.MEMORY_EXTRA" from a push), or by a deep link carrying its id.
 */
public class MemoryDetailsActivity extends AppCompatActivity implements ResultListener {
    /**
     * The post shown; loads and edit results replace it whole, while comment results change its
     * comment list in place.
     */
    private Memory memory;
    /**
     * Optional timeline wrapper from the caller; showMemory builds one when none was passed.
     */
    private TimelineItem timelineItem;
    private MemoryCellHolder holder;
    private AccountDeactivator accountDeactivator;
    /**
     * Non-null only while a deep-link fetch is running, so onDestroy can cancel it.
     */
    private MemoryLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_memory_details);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Memory Details");
        accountDeactivator = new AccountDeactivator(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A sixth of the screen width, e.g. 1080 px gives 180 px, passed twice to the holder.
        int columnWidth = metrics.widthPixels / 6;
        // Not a timeline cell: all comments show, with the editor on the page.
        holder = new MemoryCellHolder(this, findViewById(R.id.memory_details), columnWidth, columnWidth,
                metrics.widthPixels, metrics.heightPixels, false, false, getLayoutInflater(), null, this, false);

        timelineItem = getIntent().getParcelableExtra("timeline_item");
        memory = getIntent().getParcelableExtra("memory");
        // The push key is tried only when the plain "memory" extra is absent.
        if (memory == null) {
            memory = getIntent().getParcelableExtra("com.veltavo.android.MEMORY_EXTRA");
        }

        if (memory != null) {
            showMemory();
        } else if (getIntent().getDataString() != null) {
            Map<String, String> params = StringUtils.parseQueryParams(getIntent().getDataString());
            if (params.get("id") != null && !params.get("id").equals("")) {
                loadTask = new MemoryLoadTask();
                loadTask.execute(Long.parseLong(params.get("id")));
            }
        }

        // Callers can ask to land in the comment box; the soft input mode opens the keyboard along
        // with the focus.
        if (getIntent().getBooleanExtra("focus_comment", false)) {
            EditText editor = findViewById(R.id.comment_editor);
            editor.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void showMemory() {
        // The first bind builds a "memory" item from the post's own id, date and event. Later
        // binds reuse the item and only swap in the new post.
        if (timelineItem == null) {
            timelineItem = new TimelineItem(memory.getId(), "memory", null, memory, null, memory.getDatetime(),
                    memory.getEvent(), null, null, null, null, null, null);
        } else {
            timelineItem.setMemory(memory);
        }
        // The author's menu: edit or delete the post, or report it.
        View popupMenuButton = findViewById(R.id.btn_popup_menu);
        // The popup listener reads the item from the button's tag.
        popupMenuButton.setTag(timelineItem);
        popupMenuButton.setOnClickListener(new TimelinePopupListener(this, this));
        findViewById(R.id.frm_popup_menu).setVisibility(View.VISIBLE);
        holder.bind(timelineItem);
    }

    /**
     * Finds the comment by id and puts the edited one in its place. An id not in the list changes
     * nothing.
     */
    private void replaceComment(Comment comment) {
        List<Comment> comments = memory.getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == comment.getId()) {
                comments.set(i, comment);
                break;
            }
        }
    }

    /**
     * 114 with a "deletedComment" extra: the comment menu deleted one of this post's comments.
     */
    public void handleCommentDeleted(int requestCode, Intent data) {
        // Uses the same id match as replaceComment. The count drops by one only when a comment is
        // actually removed, so a delete result for a comment already gone does not lower it again.
        if (requestCode == 114 && data != null && data.hasExtra("deletedComment")) {
            Comment deletedComment = data.getParcelableExtra("deletedComment");
            List<Comment> comments = memory.getComments();
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).getId() == deletedComment.getId()) {
                    comments.remove(i);
                    memory.setCommentCount(memory.getCommentCount() - 1);
                    break;
                }
            }
            // Rebinds and persists even when no comment matched.
            showMemory();
            PrefsStore.saveUpdatedTimelineModel(this, memory);
        }
    }

    @Override
    public void onItemLoaded(ApiModel result) {
        // ResultListener callback with a fresh copy of the post; it replaces the held post and the
        // cached timeline copy.
        memory = (Memory) result;
        showMemory();
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), result);
    }

    @Override
    public void onItemUpdated(ApiModel result) {
        // The post was deleted or taken off the timeline.
        PrefsStore.deleteTimelineModel(this, result);
        // The cached model is removed before the screen closes.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and the extra decide which branch runs; resultCode is not checked
        // here.
        if (requestCode == 113 && data != null && data.getParcelableExtra("comment") != null) {
            replaceComment(data.getParcelableExtra("comment"));
            showMemory();
            PrefsStore.saveUpdatedTimelineModel(this, memory);
        } else if (requestCode == 111 && data != null && data.getParcelableExtra("memory") != null) {
            memory = data.getParcelableExtra("memory");
            showMemory();
            PrefsStore.saveUpdatedTimelineModel(this, memory);
        }
        // Every result also goes to the deactivator, whatever its request code.
        accountDeactivator.onActivityResult(requestCode, resultCode, data);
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
        // Cancelling means onPostExecute is skipped, so a late fetch does not bind views on a
        // destroyed screen.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private class MemoryLoadTask extends AsyncTask<Long, Void, Memory> {
        private MySeatApiException error;

        @Override
        protected Memory doInBackground(Long... ids) {
            try {
                // ids[0] is the single id that onCreate parsed from the link.
                return MySeatApiClient.getInstanceWithTask(MemoryDetailsActivity.this, this).getMemory(ids[0], true);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Memory result) {
            loadTask = null;
            if (result != null) {
                // The fetched post becomes the held one. showMemory builds a timeline item unless
                // one came with the intent.
                memory = result;
                showMemory();
            } else if (error != null) {
                new AlertDialog.Builder(MemoryDetailsActivity.this).setTitle("Error").setMessage(error.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
