/*
 * Shows one exclusive track in a single timeline row. onCreate inflates the row and either shows
 * the track from the Intent or fetches it by id in TrackLoadTask, and every display then goes
 * through showTrack. showTrack sends non-members away from members-only tracks to the subscribe
 * screen, whose result comes back in onActivityResult. Posting, editing and deleting comments
 * replace or change the track field, then redraw it and store it with PrefsStore. A fetch still
 * running at onStop is cancelled and its id kept in pendingTrackId, so onStart can start it again.
 */
package com.veltavo.android.music;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.holders.TrackTimelineHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Track;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.AddCommentTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.List;

/**
 * An exclusive track: its picture, player button, likes and all its comments with the editor.
 * Opened with the track ("track") or its id (the deep link's id), which is then fetched. A
 * members-only track shows only to members.
 */
public class ExclusiveTrackDetailsActivity extends AppCompatActivity implements ResultListener, TimelineRefreshListener, TimelineListener {
    /**
     * The track on screen; each fetch or comment result replaces it, and every comment change
     * edits it.
     */
    private Track track;
    private LayoutInflater inflater;
    private View rowView;
    private SpotifyPlayerFragment player;
    private boolean focusComment;
    /**
     * The fetch in flight, or null; it is set back to null when the fetch finishes, or when it is
     * cancelled while still current.
     */
    private TrackLoadTask loadTask;
    private AddCommentTask commentTask;
    /**
     * Id of a fetch cancelled in onStop, waiting for onStart to restart it; null otherwise.
     */
    private Long pendingTrackId;

    private void showTrack(Track track) {
        // The members-only check: a non-member gets the subscribe screen instead of the track.
        if (track.isMembersOnly() && !MySeatApiClient.getInstance(this).getMembershipStatus().first) {
            onRefresh();
            return;
        }
        setTitle(track.getTitle());
        int width = ScreenMetrics.getInstance(this).getWidth();
        TrackTimelineHolder holder = new TrackTimelineHolder(this, rowView, width, width, this, this, player, false, inflater);
        // Wraps the track in a TimelineItem of type "track" so the shared timeline holder can bind
        // it; only the id, the time and the track are set.
        TimelineItem item = new TimelineItem(track.getId(), "track", null, null, null, track.getDatetime(),
                null, null, null, null, null, null, track);
        View popupMenuFrame = findViewById(R.id.frm_popup_menu);
        View popupBtn = findViewById(R.id.btn_popup_menu);
        if (popupMenuFrame != null && popupBtn != null) {
            // The menu shows only when the screen was opened with a timeline_item extra and the
            // user has the timeline_curation category; otherwise its frame is hidden.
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

        EditText editor = rowView.findViewById(R.id.comment_editor);
        // Focus is requested on every redraw while focus_comment was set, not just on the first
        // one.
        if (focusComment && editor != null) {
            editor.requestFocus();
        }
    }

    /**
     * Checks run in order: not logged in, then empty text after trimming (so "  " counts as
     * empty), then one post at a time. A tap while a post is running does nothing.
     */
    private void postComment() {
        EditText editor = rowView.findViewById(R.id.comment_editor);
        String text = editor.getText().toString().trim();
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            Toast.makeText(this, R.string.login_message, Toast.LENGTH_SHORT).show();
        } else if (text.equals("")) {
            Toast.makeText(this, "You didn't write anything!", Toast.LENGTH_SHORT).show();
        } else if (commentTask == null || commentTask.getStatus() != AsyncTask.Status.RUNNING) {
            commentTask = new AddCommentTask(this, this, track, text);
            commentTask.execute();
        }
    }

    @Override
    public void onCommentAppended(ApiModel result) {
        ((EditText) rowView.findViewById(R.id.comment_editor)).setText("");
        track = (Track) result;
        showTrack(track);
        PrefsStore.saveUpdatedTimelineModel(this, track);
    }

    @Override
    public void onLoadingStarted() { }

    @Override
    public void onPostUpdated(ApiModel result) { }

    @Override
    public void onDataRefreshed() { }

    /**
     * Finds a comment by id, not by object identity, and returns the first match or -1, so an
     * edited or deleted copy coming from another screen still matches.
     */
    private int indexOfComment(Comment comment) {
        List<Comment> comments = track.getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == comment.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Request code 114 carries a comment deleted from the comment menu.
     */
    public void handleCommentResult(int requestCode, Intent data) {
        if (requestCode == 114 && data != null && data.hasExtra("deletedComment")) {
            int index = indexOfComment(data.getParcelableExtra("deletedComment"));
            if (index >= 0) {
                // A deleted comment that is not in the list is skipped, but the row is still
                // redrawn and stored.
                track.getComments().remove(index);
            }
            showTrack(track);
            PrefsStore.saveUpdatedTimelineModel(this, track);
        }
    }

    @Override
    public void onItemLoaded(ApiModel result) {
        track = (Track) result;
        showTrack(track);
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), result);
    }

    @Override
    public void onItemUpdated(ApiModel result) {
        PrefsStore.deleteTimelineModel(this, result);
        finish();
    }

    /**
     * Members-only content tapped by a non-member: the subscribe screen, which closes itself once
     * the user is a member.
     */
    @Override
    public void onRefresh() {
        Intent intent = new Intent(this, ExclusiveInfoActivity.class);
        intent.putExtra("FINISH_ON_SUBSCRIBE", true);
        startActivityForResult(intent, 11699);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 113 returns an edited comment, which replaces the one with the same id; an
        // unknown id or a missing comment changes nothing.
        if (requestCode == 113 && data != null && data.hasExtra("comment")) {
            Comment comment = data.getParcelableExtra("comment");
            int index = comment != null ? indexOfComment(comment) : -1;
            if (index >= 0) {
                track.getComments().set(index, comment);
                showTrack(track);
                PrefsStore.saveUpdatedTimelineModel(this, track);
            }
        } else if (requestCode == 11699 && track != null) {
            if (track.isMembersOnly() && !MySeatApiClient.getInstance(this).getMembershipStatus().first) {
                finish();
            } else {
                showTrack(track);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are held in portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_item_details);
        ActionBarStyler.styleTitle(this);
        // The player is made before the row, since every TrackTimelineHolder built in showTrack
        // takes it.
        player = SpotifyPlayerFragment.createWithActivity(this);

        inflater = getLayoutInflater();
        ViewGroup container = findViewById(R.id.content_container);
        // Inflated against the container to get its layout parameters but not attached, then added
        // by hand.
        rowView = inflater.inflate(R.layout.row_timeline_exclusive_track, container, false);
        container.addView(rowView);
        rowView.findViewById(R.id.post_comment_button).setOnClickListener(v -> postComment());

        focusComment = getIntent().getBooleanExtra("focus_comment", false);
        track = getIntent().getParcelableExtra("track");
        // A deep link's id overrides the extra's id: "?id=42" gives 42, while "?id=abc" gives -1,
        // which is still fetched.
        long trackId = track != null ? track.getId() : -1;
        Uri data = getIntent().getData();
        if (data != null && data.getQueryParameter("id") != null) {
            try {
                trackId = Long.parseLong(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                trackId = -1;
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("track_id", String.valueOf(trackId));
        Analytics.tracker.trackScreen("Track Details", params);

        // Only a track extra without any link data is shown at once; any link data, even without
        // an id, leads to a fetch.
        if (track != null && data == null) {
            showTrack(track);
        } else {
            loadTask = new TrackLoadTask(trackId);
            loadTask.execute();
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
    public void onStart() {
        super.onStart();
        // A cancelled task may still sit in loadTask until its onCancelled runs, so isCancelled
        // counts it as gone and the fetch is restarted.
        if (pendingTrackId != null && (loadTask == null || loadTask.isCancelled())) {
            loadTask = new TrackLoadTask(pendingTrackId);
            pendingTrackId = null;
            loadTask.execute();
        }
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            // Keeping the id before cancelling lets onStart fetch the track again when the screen
            // comes back.
            pendingTrackId = loadTask.trackId;
            loadTask.cancel(true);
        }
        super.onStop();
    }

    private class TrackLoadTask extends AsyncTask<Void, Void, Track> {
        private final long trackId;
        private MySeatApiException error;

        TrackLoadTask(long trackId) {
            this.trackId = trackId;
        }

        @Override
        protected Track doInBackground(Void... params) {
            try {
                // Errors are kept for onPostExecute, which runs on the main thread and can show
                // the dialog.
                return MySeatApiClient.getInstanceWithTask(ExclusiveTrackDetailsActivity.this, this).getTrack(trackId);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Track result) {
            // Cleared first so onStart sees no fetch in flight; a null result without an error
            // shows nothing.
            loadTask = null;
            if (error != null) {
                new AlertDialog.Builder(ExclusiveTrackDetailsActivity.this)
                        .setTitle("Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (result != null) {
                track = result;
                showTrack(track);
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared only if this task is still current: when onStart has already started a new
            // task, that task stays in loadTask and keeps running.
            if (loadTask == this) {
                loadTask = null;
            }
        }
    }
}
