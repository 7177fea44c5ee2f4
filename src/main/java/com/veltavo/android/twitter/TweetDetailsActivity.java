/*
 * Shows one tweet with its comments and, for users with the curation category, a popup comment
 * menu. If the launching intent carries both a tweet and a team, the tweet is rendered at once.
 * Otherwise a TweetFetchTask loads it by id in the background and renders it when done. onStop
 * cancels a running fetch and flags a restart that onStart carries out. The activity also acts as
 * the ResultListener passed to the view holder and the popup listener: onItemLoaded re-renders and
 * saves, and onItemUpdated deletes the item and closes the screen.
 */
package com.veltavo.android.twitter;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.holders.TweetViewHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Tweet;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashMap;

/**
 * Controller for the Activity that shows details and actions for a specific tweet
 */
public class TweetDetailsActivity
        extends AppCompatActivity
        implements ResultListener {
    /**
     * Replaced by the intent's "type" extra when present. Only the value "model" changes how
     * renderTweet builds the view holder.
     */
    private String displayMode = "normal";
    /**
     * Comes from the "team" extra. If it is still null when a fetch runs, the fetch loads it.
     */
    private Team team;
    /**
     * The fetch in progress, or null. It is cleared when the fetch finishes, is cancelled, or is
     * stopped.
     */
    private TweetFetchTask fetchTask;
    /**
     * Set by onStop when it cancels a running fetch, and consumed by onStart, which starts a fresh
     * fetch.
     */
    private boolean fetchRestartPending;
    /**
     * Created anew on each render. onActivityResult forwards results to whichever client the
     * latest render created.
     */
    private TwitterAuthClient authClient;

    /**
     * Builds a view holder over the content view, wraps the tweet in a TimelineItem, fills
     * comments and sets up the menu, then binds last. Called from onCreate, onPostExecute and
     * onItemLoaded, all on the main thread.
     */
    private void renderTweet(final Tweet tweet) {
        authClient = new TwitterAuthClient();
        TweetViewHolder tweetHolder;

        // "model" passes 1 to the holder; every other mode, including the default "normal", passes
        // 0.
        if (displayMode.equals("model")) {
            tweetHolder = new TweetViewHolder(this,
                    findViewById(android.R.id.content), true, team, false, 1, authClient, this);
        } else {
            tweetHolder = new TweetViewHolder(this,
                    findViewById(android.R.id.content), true, team, false, 0, authClient, this);
        }

        // The tweet is wrapped as a "home_team_tweet" item with its own id and datetime; all other
        // fields are null.
        TimelineItem tweetItem = new TimelineItem(
                tweet.getId(), "home_team_tweet", tweet, null, null, tweet.getDatetime(),
                null, null, null, null, null, null, null
        );

        // Comments are filled only on the "dark" platform. Existing rows are removed first, so a
        // second render (for example after onItemLoaded) replaces rows instead of duplicating
        // them.
        if (GameConfig.getPlatform(this).equals("dark")) {
            if (tweet.getTwitterComments().size() > 0) {
                final ViewGroup commentContainer = findViewById(R.id.comment_container);
                commentContainer.removeAllViewsInLayout();

                for (final Pair<String, String> twitterComment : tweet.getTwitterComments()) {
                    final View commentView =
                            getLayoutInflater().inflate(R.layout.row_meredith_comment_no_pic,
                                    commentContainer,
                                    false);
                    // The first element of the pair is shown in bold, followed by three spaces and
                    // the second element; Html.fromHtml turns the markup into styled text.
                    final String commentString =
                            "<b>" + twitterComment.first + "</b>" +
                            "   " + twitterComment.second;

                    ((TextView) commentView.findViewById(R.id.text)).setText(Html.fromHtml(commentString));
                    commentContainer.addView(commentView);
                }
            } else {
                // With no comments, the container is hidden and any rows from an earlier render
                // are cleared.
                findViewById(R.id.comment_container).setVisibility(View.GONE);
                ((ViewGroup) findViewById(R.id.comment_container)).removeAllViewsInLayout();
            }
        }

        View commentMenu = null;
        View commentMenuButton = null;
        // Version code 597 selects a different pair of menu ids. Either pair may be absent from
        // the current layout, which is why both views are checked for null below.
        if (GameConfig.getVersionCode(this) == 597L) {

            commentMenu = findViewById(R.id.frm_popup_menu_meredith);
            commentMenuButton = findViewById(R.id.btn_popup_menu_meredith);

        } else {
            commentMenu = findViewById(R.id.frm_popup_menu);
            commentMenuButton = findViewById(R.id.btn_popup_menu);
        }

        if (commentMenu != null &&
            commentMenuButton != null) {
            // The tag comes from the launching intent's "timeline_item" extra, not from the
            // rendered tweet, and is null if that extra is missing.
            final TimelineItem timelineItem =
                    getIntent().getParcelableExtra("timeline_item");

            // The menu is made visible only when the API client reports the "timeline_curation"
            // category; otherwise it is hidden. The scroll container also gets 36dp of bottom
            // padding, converted to pixels for the screen.
            if (MySeatApiClient.getInstance(this).hasCategory("timeline_curation")) {
                final View container = findViewById(R.id.scroll_container);
                if (container != null) {
                    container.setPadding(
                            0,
                            0,
                            0,
                            (int) ScreenMetrics.dipToPixels(this, 36.0F));
                }

                commentMenuButton.setTag(timelineItem);
                commentMenuButton.setOnClickListener(
                        new TimelinePopupListener(this, this));
                commentMenu.setVisibility(View.VISIBLE);
            } else {
                commentMenu.setVisibility(View.GONE);
            }
        }

        // Binding comes after the comment and menu setup, so the holder fills views that are
        // already configured.
        tweetHolder.bind(tweetItem);
    }

    @Override
    public void onItemLoaded(ApiModel apiModel) {
        // The model must be a Tweet, or the cast throws. The updated model is then saved with the
        // application context.
        this.renderTweet((Tweet) apiModel);
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), apiModel);
    }

    /**
     * Removes the updated item from the local store and closes the screen.
     */
    @Override
    public void onItemUpdated(ApiModel apiModel) {
        PrefsStore.deleteTimelineModel(this, apiModel);
        // The item is deleted before the screen closes.
        finish();
    }

    @Override
    public void onActivityResult(
            final int requestCode,
            final int resultCode,
            Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are forwarded only after a render has created a client; before the first render
        // there is nothing to forward to.
        if (authClient != null) {
            authClient.onActivityResult(requestCode, resultCode , intent);
        }
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets keep the default orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The same platform check decides, in renderTweet, whether the comment container is
        // filled.
        if (GameConfig.getPlatform(this).equals("dark")) {
            setContentView(R.layout.activity_tweet_details_dark);
        } else {
            setContentView(R.layout.activity_tweet_details);
        }

        SpotifyPlayerFragment.createWithActivity(this);
        ActionBarStyler.styleTitle(this);

        // -1 when the extra is missing. That value is still logged and requested by the fetch
        // task.
        final long id = getIntent().getLongExtra("tweet_id", -1L);

        if (getIntent().hasExtra("type")) {
            displayMode = getIntent().getStringExtra("type");
        }

        if (getIntent().hasExtra("team")) {
            team = getIntent().getParcelableExtra("team");
        }

        // Rendering straight from the extras needs both a tweet and a team. A tweet without a team
        // falls through to fetching by "tweet_id".
        if (getIntent().hasExtra("tweet") &&
                team != null) {
            final Tweet tweet =
                    getIntent().getParcelableExtra("tweet");


            // Log Analytics
            HashMap<String, String> tweetDetails = new HashMap<>();
            // This branch logs the parcelled tweet's own id; the fetch branch logs the id from the
            // extra.
            tweetDetails.put("tweet_id", String.valueOf(tweet.getId()));
            Analytics.tracker.trackScreen(
                    "Tweet Details", tweetDetails);

            renderTweet(tweet);
        } else {
            // Log Analytics
            HashMap<String, String> tweetDetails = new HashMap<>();
            tweetDetails.put("tweet_id", String.valueOf(id));
            Analytics.tracker.trackScreen(
                    "Tweet Details", tweetDetails);

            // The fetched tweet is rendered in onPostExecute, or an error dialog is shown instead.
            fetchTask = new TweetFetchTask();
            fetchTask.execute(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int i = item.getItemId();
        // The home (up) button acts like back. True is returned for every item, including
        // unhandled ones.
        if (i == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (fetchRestartPending) {
            fetchRestartPending = false;
            fetchTask = new TweetFetchTask();
            // The restarted fetch reads "tweet_id" from the intent again, just as onCreate did.
            fetchTask.execute(getIntent().getLongExtra("tweet_id", -1L));
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling on stop avoids rendering into a stopped activity; the fetch is restarted
        // in onStart on return.
        if (fetchTask != null) {
            // Cancelling makes the framework run onCreate's task's onCancelled instead of
            // onPostExecute. The restart flag is set only when a fetch was still running, so a
            // finished fetch is not repeated.
            fetchTask.cancel(true);
            fetchTask = null;
            fetchRestartPending = true;
        }

        super.onStop();
    }

    /**
     * An inner class that reads and writes the activity's team and fetchTask. The error is handed
     * from the background thread to onPostExecute through a field.
     */
    private class TweetFetchTask
            extends AsyncTask<Long, Void, Tweet> {
        /**
         * Set in doInBackground and read, then cleared, in onPostExecute.
         */
        private Exception error;
        /**
         * Filled in onPreExecute on the main thread, before doInBackground uses it.
         */
        private long teamId;

        @Override
        protected Tweet doInBackground(Long... params) {
            error = null;

            // A task cancelled before it starts returns at once without any request.
            if (isCancelled()) {
                return null;
            }

            final Long id = params[0];
            Tweet tweet = null;

            try {
                // The team is loaded only if still missing. If getTeam throws, getTweet is skipped
                // and null is returned along with the stored error.
                if (team == null) {
                    team = MySeatApiClient.getInstanceWithTask(
                            TweetDetailsActivity.this, this).getTeam(teamId);
                }

                tweet = MySeatApiClient.getInstanceWithTask(
                        TweetDetailsActivity.this, this).getTweet(id);
            } catch (MySeatApiException ex) {
                ex.printStackTrace();
                error = ex;
            }

            return tweet;
        }

        @Override
        public void onPreExecute() {
            // Without a team, the config's version code is used as the team id; with a team, its
            // own id is used.
            if (team == null) {
                this.teamId = GameConfig.getVersionCode(TweetDetailsActivity.this);
            } else {
                this.teamId = team.getId();
            }
        }

        @Override
        protected void onPostExecute(final Tweet tweet) {
            // Cleared first, so a later onStop does not flag a restart for a task that has already
            // finished.
            fetchTask = null;

            // On error a dialog shows the exception message and nothing is rendered.
            if (error != null) {
                new AlertDialog.Builder(TweetDetailsActivity.this)
                        .setTitle("Error")
                        .setMessage(error.getMessage())
                        .setPositiveButton("OK", null)
                        .show();

                error = null;
                return;
            }

            // A null tweet with no error leaves the screen as it is.
            if (tweet != null) {
                renderTweet(tweet);
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared only if this task is still the current one. After onStop the field is
            // already null, so this changes nothing.
            if (fetchTask == this) {
                fetchTask = null;
            }
        }
    }
}
