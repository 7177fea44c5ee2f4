/*
 * Shows one sponsored post with its comments in a timeline row inflated into the details layout,
 * either straight from the extras or after PostLoadTask fetches the team and the post. showPost is
 * the one place that redraws the row. It first applies the members-only gate, which opens the
 * subscribe screen with request code 11699; the result then decides whether the post is shown or
 * the screen finishes. Comment edits and deletions come back through onActivityResult and
 * handleDeletedComment, which patch the post's comment list, redraw it and save it through
 * PrefsStore. A fetch cut off by onStop is repeated in onStart while no post is shown yet.
 */
package com.veltavo.android.promotions;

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

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.holders.SponsoredPostViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;
import java.util.List;

/**
 * A sponsored post with all its comments and the comment editor. Opened with the post itself
 * ("sponsored_post", with "team"), or its id ("sponsored_post_id", or the deep link's id), which
 * is then fetched. A members-only post shows only to members.
 */
public class SponsoredPostDetailsActivity extends AppCompatActivity implements ResultListener, TimelineRefreshListener {
    /**
     * The post on screen; edits and deletions change its comment list in place before each redraw.
     */
    private SponsoredPost post;
    private Team team;
    private LayoutInflater inflater;
    private View rowView;
    /**
     * From the "focus_comment" extra; every redraw then moves focus to the comment editor.
     */
    private boolean focusComment;
    private PostLoadTask loadTask;
    /**
     * A fetch cancelled by onStop, kept so onStart can run it again with the same ids.
     */
    private PostLoadTask stoppedTask;

    private void showPost(SponsoredPost post) {
        // The members-only check: a non-member gets the subscribe screen instead of the post.
        if (post.isMembersOnly() && !MySeatApiClient.getInstance(this).getMembershipStatus().first) {
            // The post is not bound, so a non-member never sees it; the subscribe screen's result
            // decides what happens next.
            onRefresh();
            return;
        }
        int width = ScreenMetrics.getInstance(this).getWidth();
        // The row holder is rebuilt on every redraw with a width-by-width size and no event, and
        // this activity serves as both listeners.
        SponsoredPostViewHolder holder = new SponsoredPostViewHolder(this, rowView, inflater, team, (Event) null,
                width, width, false, this, this, null);
        // Wraps the post as a "sponsored_post" timeline item with the post's id and time; this
        // item is what the holder binds.
        TimelineItem item = new TimelineItem(post.getId(), "sponsored_post", null, null, null, post.getDatetime(),
                null, null, post, null, null, null, null);
        View popupMenuFrame = findViewById(R.id.frm_popup_menu);
        View popupBtn = findViewById(R.id.btn_popup_menu);
        // Either view may be absent from the layout, and then the menu is left alone.
        if (popupMenuFrame != null && popupBtn != null) {
            TimelineItem timelineItem = getIntent().getParcelableExtra("timeline_item");
            // As on the other details screens: the curation menu needs the timeline item and the
            // "timeline_curation" category.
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
        // The editor is looked up in the row, and a row without one skips the focus request.
        if (focusComment && editor != null) {
            editor.requestFocus();
        }
    }

    /**
     * A linear search by comment id that returns -1 when no comment has that id; then nothing is
     * removed or replaced.
     */
    private int indexOfComment(Comment comment) {
        List<Comment> comments = post.getComments();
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
    public void handleDeletedComment(int requestCode, Intent data) {
        // Removes the deleted comment if it is still listed, then redraws and saves the post even
        // when no match was found.
        if (requestCode == 114 && data != null && data.hasExtra("deletedComment")) {
            int index = indexOfComment(data.getParcelableExtra("deletedComment"));
            if (index >= 0) {
                post.getComments().remove(index);
            }
            showPost(post);
            PrefsStore.saveUpdatedTimelineModel(this, post);
        }
    }

    @Override
    public void onItemLoaded(ApiModel result) {
        // The loaded model replaces the post, is redrawn, and is saved with the application
        // context.
        post = (SponsoredPost) result;
        showPost(post);
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), result);
    }

    @Override
    public void onItemUpdated(ApiModel result) {
        // The updated model is dropped from the stored timeline models, and the screen closes
        // instead of redrawing.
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
        // Request 113 brings back an edited comment, which replaces the listed comment with the
        // same id; an unknown id changes nothing, not even the stored copy.
        if (requestCode == 113 && data != null && data.hasExtra("comment")) {
            Comment comment = data.getParcelableExtra("comment");
            int index = comment != null ? indexOfComment(comment) : -1;
            if (index >= 0) {
                post.getComments().set(index, comment);
                showPost(post);
                PrefsStore.saveUpdatedTimelineModel(this, post);
            }
        } else if (requestCode == 11699 && post != null) {
            if (post.isMembersOnly() && !MySeatApiClient.getInstance(this).getMembershipStatus().first) {
                finish();
            } else {
                showPost(post);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; tablets keep their rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_item_details);
        ActionBarStyler.styleTitle(this);

        inflater = getLayoutInflater();
        ViewGroup container = findViewById(R.id.content_container);
        // The "dark" platform has its own row layout; either layout is inflated unattached and
        // added to the container once.
        rowView = inflater.inflate(GameConfig.getPlatform(this).equals("dark")
                ? R.layout.row_timeline_sponsored_post_dark : R.layout.row_timeline_sponsored_post, container, false);
        container.addView(rowView);

        focusComment = getIntent().getBooleanExtra("focus_comment", false);
        team = getIntent().getParcelableExtra("team");
        SponsoredPost passed = getIntent().getParcelableExtra("sponsored_post");
        // The id extra defaults to the passed post's id, or to -1 without a post, and a deep
        // link's id overrides both.
        long postId = getIntent().getLongExtra("sponsored_post_id", passed != null ? passed.getId() : -1);
        Uri data = getIntent().getData();
        if (data != null && data.getQueryParameter("id") != null) {
            try {
                postId = Long.parseLong(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                postId = -1;
            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("sponsored_post_id", String.valueOf(postId));
        Analytics.tracker.trackScreen("Sponsored Post Details", params);

        // The passed post is shown as is when its team came with it; otherwise both are fetched.
        if (passed != null && team != null) {
            post = passed;
            showPost(post);
        } else {
            loadTask = new PostLoadTask(postId, GameConfig.getVersionCode(this));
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
        if (stoppedTask != null) {
            // Fetches again only when nothing is shown yet; stoppedTask is cleared either way, so
            // a later start does not repeat the fetch.
            if (post == null) {
                loadTask = new PostLoadTask(stoppedTask.postId, stoppedTask.teamId);
                loadTask.execute();
            }
            stoppedTask = null;
        }
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            loadTask.cancel(true);
            // Parked after cancelling; the cancelled task still holds the ids that onStart needs.
            stoppedTask = loadTask;
        }
        super.onStop();
    }

    private class PostLoadTask extends AsyncTask<Void, Void, SponsoredPost> {
        private final long postId;
        private final long teamId;
        private Team loadedTeam;
        private MySeatApiException error;

        PostLoadTask(long postId, long teamId) {
            this.postId = postId;
            this.teamId = teamId;
        }

        @Override
        protected SponsoredPost doInBackground(Void... params) {
            try {
                MySeatApiClient api = MySeatApiClient.getInstanceWithTask(SponsoredPostDetailsActivity.this, this);
                // The team and then the post are fetched on the background thread; a failure in
                // either keeps the error and yields no post.
                loadedTeam = api.getTeam(teamId);
                return api.getSponsoredPost(postId, true);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(SponsoredPost result) {
            loadTask = null;
            if (error != null) {
                // Any fetch error shows this dialog and leaves the team and the post as they were.
                new AlertDialog.Builder(SponsoredPostDetailsActivity.this)
                        .setTitle("Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();
            } else if (result != null) {
                // Team and post are replaced together before the redraw, so the holder gets the
                // team that was fetched with the post.
                team = loadedTeam;
                post = result;
                showPost(post);
            }
        }

        @Override
        protected void onCancelled() {
            // Only the current task is cleared, so a task that onStart has already replaced does
            // not wipe out its successor.
            if (loadTask == this) {
                loadTask = null;
            }
        }
    }
}
