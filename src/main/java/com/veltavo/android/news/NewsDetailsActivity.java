/*
 * Shows one news item in full with its comments. The News and Team come from the starting Intent
 * when both are present; otherwise both are loaded by a background NewsLoadTask. Every redraw goes
 * through showNews, which binds a fresh NewsViewHolder to the activity's content view, so the news
 * field is the shared state that comment edits and deletions change before redrawing. Those
 * changes are also written back through PrefsStore. The load task is cancelled in onStop and
 * rebuilt with the same ids in onRestart, and each onStart enables or locks the comment editor
 * according to the focus_comment extra.
 */
package com.veltavo.android.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.holders.NewsViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.News;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.FlurrySession;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.user.AccountDeactivator;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.List;

/**
 * Non-fragment activity that shows the news details.
 */
public class NewsDetailsActivity extends AppCompatActivity implements ResultListener
{
    /**
     * News currently shown; loads replace it, and comment edits and deletions change it in place.
     */
    private News news;
    private AccountDeactivator accountDeactivator;
    private LayoutInflater inflater;
    private Team team;
    /**
     * Set from the focus_comment extra; onStart uses it to decide whether the editor starts
     * active.
     */
    private boolean focusComment = false;
    /**
     * Task now running, or null once it has finished or been cancelled.
     */
    private NewsLoadTask loadTask;
    /**
     * Task cancelled in onStop, kept so onRestart can start a new one with its newsId and teamId;
     * null when nothing needs restarting.
     */
    private NewsLoadTask stoppedTask;

    /**
     * Touch listener that setEditorFocus installs while the editor is locked: the first touch
     * makes the editor focusable, forces the keyboard up and moves focus to the editor.
     */
    private boolean onEditorTouch(EditText editor, InputMethodManager imm, View v, MotionEvent event)
    {
        editor.setCursorVisible(true);
        editor.setFocusable(true);
        editor.setFocusableInTouchMode(true);

        Window window = this.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        imm.showSoftInput(editor, InputMethodManager.SHOW_FORCED);
        // Clearing and then requesting focus forces a fresh focus change, so the editor takes
        // focus even if it already held it.
        editor.clearFocus();
        editor.requestFocus();
        // Removing itself makes this run only on the first touch; returning false lets that touch
        // still reach the editor as usual.
        editor.setOnTouchListener(null);
        return false;
    }

    private void showNews(News news)
    {
        // Wraps the news in a TimelineItem of type news, with only id, datetime and the news set,
        // so NewsViewHolder can bind it like a timeline row.
        NewsViewHolder holder = new NewsViewHolder(this, findViewById(android.R.id.content), inflater, team, false, this);
        TimelineItem item = new TimelineItem(news.getId(), "news", null, null, null, news.getDatetime(), null, null, null, news, null, null, null);
        View popupMenuFrame = findViewById(R.id.frm_popup_menu);
        View popupBtn = findViewById(R.id.btn_popup_menu);
        // The curation popup appears only when both views exist, the Intent carried a
        // timeline_item and the API client reports the timeline_curation category; otherwise the
        // frame is hidden.
        if (popupMenuFrame != null && popupBtn != null) {
            TimelineItem timelineItem = getIntent().getParcelableExtra("timeline_item");
            if (timelineItem != null && MySeatApiClient.getInstance(this).hasCategory("timeline_curation")) {
                popupBtn.setTag(timelineItem);
                popupBtn.setOnClickListener(new TimelinePopupListener(this, this));
                popupMenuFrame.setVisibility(View.VISIBLE);
            } else {
                popupMenuFrame.setVisibility(View.GONE);
            }
        }
        holder.bind(item);
    }

    /**
     * Removes the first comment whose id matches; if none matches, nothing changes. Breaking right
     * after the removal keeps the loop from running on over shifted indexes.
     */
    private void removeComment(Comment deletedComment)
    {
        List<Comment> comments;
        comments = news.getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == deletedComment.getId()) {
                news.getComments().remove(i);
                break;
            }
        }
    }

    /**
     * Puts the edited comment at the position of the first one with the same id; a comment that is
     * not found is not added.
     */
    private void replaceComment(Comment comment)
    {
        List<Comment> comments;
        comments = news.getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == comment.getId()) {
                news.getComments().set(i, comment);
                break;
            }
        }
    }

    public void handleCommentResult(int requestCode, Intent data) {
        // On request code 114 with a deletedComment extra, drops that comment, redraws and stores
        // the updated news.
        if (requestCode == 114 && data != null && data.hasExtra("deletedComment")) {
            Comment deletedComment;
            deletedComment = data.getParcelableExtra("deletedComment");
            removeComment(deletedComment);
            showNews(this.news);
            PrefsStore.saveUpdatedTimelineModel(this, this.news);
        }
    }

    /**
     * Turns editing on or off. On moves focus to the editor and asks the window for a visible
     * keyboard; off hides the keyboard and installs onEditorTouch, so the first touch turns
     * editing back on.
     */
    public void setEditorFocus(final EditText editor, boolean visible)
    {
        editor.setCursorVisible(visible);
        editor.setFocusableInTouchMode(visible);
        editor.setFocusable(visible);

        if (visible)
        {
            editor.clearFocus();
            editor.requestFocus();
            Window window = this.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            final InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editor.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            editor.setOnTouchListener((View v, MotionEvent event) -> onEditorTouch(editor, imm, v, event));
        }
    }

    @Override
    public void onItemLoaded(ApiModel result)
    {
        // The refreshed item becomes the current news, is redrawn and is saved as an updated
        // timeline model.
        news = (News) result;
        showNews(news);
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), result);
    }

    @Override
    public void onItemUpdated(ApiModel result)
    {
        // Deletes the stored timeline model for this item and closes the screen.
        PrefsStore.deleteTimelineModel(this, result);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Comment comment;

        // Request code 113 carries an edited comment, which replaces the stored copy by id before
        // the redraw and save.
        if (requestCode == 113 && data != null && data.hasExtra("comment")) {
            comment = data.getParcelableExtra("comment");
            if (comment != null) {
                replaceComment(comment);

                showNews(news);
                PrefsStore.saveUpdatedTimelineModel(this, news);
            }
        }
        // Forwarded for every request code, whatever was handled above.
        accountDeactivator.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_news_details);
        Analytics.tracker.trackScreen("News Details");
        ActionBarStyler.styleTitle(this);

        focusComment = getIntent().getBooleanExtra("focus_comment", false);
        inflater = getLayoutInflater();
        accountDeactivator = new AccountDeactivator(this);

        long newsId = getIntent().getLongExtra("news_id", -1);

        if (getIntent().hasExtra("team")) {
            team = getIntent().getParcelableExtra("team");
        }
        // Drawing at once needs both news and team; if either is missing, the item is fetched by
        // newsId instead, and a missing news_id extra gives -1.
        if (getIntent().hasExtra("news") && team != null) {
            news = getIntent().getParcelableExtra("news");
            final HashMap<String, String> analyticsParams = new HashMap<>();
            analyticsParams.put("news_id", String.valueOf(news.getId()));
            Analytics.tracker.trackScreen("News Details", analyticsParams);
            showNews(news);
        } else {
            final HashMap<String, String> analyticsParams = new HashMap<>();
            analyticsParams.put("news_id", String.valueOf(newsId));
            Analytics.tracker.trackScreen("News Details", analyticsParams);
            // The team id handed to the task comes from GameConfig.getVersionCode.
            long teamId = GameConfig.getVersionCode(this);
            loadTask = new NewsLoadTask(newsId, teamId);
            loadTask.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables or disables the comment editor depending on whether the caller asked to focus it
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurrySession.startSession(this);
        // Runs on every start, so the editor state is set again when the user comes back from
        // another screen.
        EditText editor = findViewById(R.id.comment_editor);
        setEditorFocus(editor, focusComment);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only a task that onStop cancelled is restarted; a new instance is needed because an
        // AsyncTask can be executed only once.
        if (stoppedTask != null) {
            loadTask = new NewsLoadTask(stoppedTask.newsId, stoppedTask.teamId);
            stoppedTask = null;
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        // Cancelling in onStop keeps a load from touching a hidden screen; onRestart starts it
        // again.
        if (loadTask != null) {
            stoppedTask = loadTask;
            loadTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Loads team and news for the given ids off the main thread; error holds any API failure so
     * onPostExecute, on the main thread, can report it.
     */
    private class NewsLoadTask extends AsyncTask<Long, Void, News> {
        private long newsId;
        private long teamId;
        private Exception error;

        NewsLoadTask(long newsId, long teamId) {
            this.newsId = newsId;
            this.teamId = teamId;
        }

        @Override
        protected News doInBackground(Long... params) {
            // Cleared at the start so an earlier failure is not reported again.
            error = null;
            if (isCancelled()) {
                return null;
            }

            // Writes the activity's news and team fields directly; if an API call throws, news
            // stays null and null is returned.
            news = null;
            try {
                // Team is fetched first because showNews passes it to NewsViewHolder; if getTeam
                // throws, getNews is never called.
                team = MySeatApiClient.getInstanceWithTask(NewsDetailsActivity.this, this)
                        .getTeam(teamId);

                news = MySeatApiClient.getInstanceWithTask(NewsDetailsActivity.this, this)
                        .getNews(newsId);
                return news;
            } catch (MySeatApiException e) {
                e.printStackTrace();
                error = e;
            }

            return news;
        }

        @Override
        protected void onPostExecute(News news) {
            // Clears the running task before either branch, so a later onStop has nothing to
            // cancel.
            loadTask = null;
            // A failure shows a dialog with the exception message and leaves the screen as it was.
            if (error != null) {
                new AlertDialog.Builder(NewsDetailsActivity.this)
                        .setTitle("Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
                error = null;
                return;
            }

            if (news != null) {
                showNews(news);
            }
        }

        @Override
        protected void onCancelled() {
            // Clears loadTask only if it still points at this task, so a newer task started in the
            // meantime is kept.
            if (loadTask == this) {
                loadTask = null;
            }
        }
    }

}
