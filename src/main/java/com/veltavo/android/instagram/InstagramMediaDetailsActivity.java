/*
 * Shows a single media post that arrives in the launching intent by wrapping it in a TimelineItem
 * and binding it to an InstagramTimelineHolder over the activity's content view. onCreate picks a
 * dark or normal layout, reads the "type", "team" and "instagram_media" extras, and finishes at
 * once unless both media and team are present. showMedia uses the "type" extra to choose the
 * holder mode, fills a comment list in "model" mode, and shows a popup action button only when a
 * "timeline_item" extra exists and the client has the "timeline_curation" category. When that
 * popup reports an update through onItemUpdated, the stored model is deleted and the screen
 * closes.
 */
package com.veltavo.android.instagram;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.holders.InstagramTimelineHolder;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.InstagramMedia;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.HashMap;

public class InstagramMediaDetailsActivity extends AppCompatActivity implements ResultListener {

    private Team team;
    /**
     * Half the screen width in portrait, or half the height otherwise. It is set by
     * computeHalfScreenSize before showMedia runs and is handed to the holder.
     */
    private int halfScreenSize;
    /**
     * Replaced by the "type" extra when present. Only the value "model" changes behaviour.
     */
    private String mediaType = "normal";

    private void showMedia(InstagramMedia instagramMedia) {

        // Gives the media a fixed "home_team_instagram" item type and its own id and datetime, so
        // the holder can render it like any timeline entry.
        TimelineItem timelineItem = new TimelineItem(instagramMedia.getId(), "home_team_instagram", null, null, null, instagramMedia.getDatetime(),null,null,null,null,null,instagramMedia,null);

        InstagramTimelineHolder instagramTimelineHolder;

        if(mediaType.equals("model")){
            // The fifth holder argument is 1 in "model" mode and 0 in the other branch.
            instagramTimelineHolder = new InstagramTimelineHolder(this, findViewById(android.R.id.content), team, false, 1, getLayoutInflater(), halfScreenSize);

            if(timelineItem.getInstagramMedia().getInstagramComments().size()>0){
                ViewGroup commentContainer = (ViewGroup)findViewById(R.id.comment_container);
                // Clearing first means repeated calls do not stack duplicate comment rows.
                commentContainer.removeAllViewsInLayout();

                for (Pair<String, String> comment : timelineItem.getInstagramMedia().getInstagramComments()) {
                    View row = getLayoutInflater().inflate(R.layout.row_meredith_comment_no_pic, commentContainer, false);
                    // Each row shows the first element of the pair in bold, three spaces, then the
                    // second element. The whole string goes through Html.fromHtml.
                    String str = "<b>" + comment.first + "</b>" + "   " + comment.second;
                    TextView textView = (TextView) row.findViewById(butterknife.R.id.text);
                    textView.setText(Html.fromHtml(str));
                    commentContainer.addView(row);
                }
            }
            else{
                // With no comments, the container is hidden and emptied so that no stale rows
                // remain.
                findViewById(R.id.comment_container).setVisibility(View.GONE);
                ViewGroup commentContainer = (ViewGroup)findViewById(R.id.comment_container);
                commentContainer.removeAllViewsInLayout();
            }

        }
        else{
            instagramTimelineHolder = new InstagramTimelineHolder(this, findViewById(android.R.id.content), team, false, 0, getLayoutInflater(), halfScreenSize);
        }

        // Get correct view for popup
        TimelinePopupListener timelineActionMenuPopup;
        View margin;
        View button;

        // A version code of exactly 597 selects the views with the "meredith" ids. Any other value
        // uses the generic popup views.
        if(GameConfig.getVersionCode(this) == 597){
            margin = findViewById(R.id.frm_popup_menu_meredith);
            button = findViewById(R.id.btn_popup_menu_meredith);
        }else{
            margin = findViewById(R.id.frm_popup_menu);
            button = findViewById(R.id.btn_popup_menu);
        }

        // Layouts without these views skip popup setup entirely, and the frame's visibility is
        // left untouched.
        if (margin != null && button != null) {
            // Setup popup listener
            TimelineItem clickedTimelineItem = getIntent().getParcelableExtra("timeline_item");
            if(clickedTimelineItem != null && MySeatApiClient.getInstance(this).hasCategory("timeline_curation")){
                View scrollContainer = findViewById(R.id.scroll_container);
                if (scrollContainer != null) {
                    // Adds 36dp of bottom padding, converted to pixels, while the popup frame is
                    // shown.
                    scrollContainer.setPadding(0, 0, 0, (int) ScreenMetrics.dipToPixels(this, 36));
                }

                // The clicked item travels as the button's tag. This activity is also passed as
                // the ResultListener, so the popup's results reach onItemUpdated.
                button.setTag(clickedTimelineItem);
                timelineActionMenuPopup = new TimelinePopupListener(this, this);
                button.setOnClickListener(timelineActionMenuPopup);
                margin.setVisibility(View.VISIBLE);
            }else{
                margin.setVisibility(View.GONE);
            }

        }

        // Bind the timeline item to the holder
        instagramTimelineHolder.bind(timelineItem);
    }

    private void computeHalfScreenSize() {
        ScreenMetrics screenMetrics = ScreenMetrics.getInstance(this);
        if (screenMetrics.isPortrait()) {
            // For example, a portrait width of 1080 gives 540.
            halfScreenSize = screenMetrics.getWidth() / 2;
        } else {
            halfScreenSize = screenMetrics.getHeight() / 2;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait. Tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must be set before computeHalfScreenSize and showMedia look up views in it.
        String appVersion = GameConfig.getPlatform(this);
        if(appVersion.equals("dark")){
            setContentView(R.layout.activity_instagram_media_details_dark);

        }else{
            setContentView(R.layout.activity_instagram_media_details);
        }

        computeHalfScreenSize();

        ActionBarStyler.styleTitle(this);

        SpotifyPlayerFragment.createWithActivity(this);

        if(getIntent().hasExtra("type")){
            mediaType = getIntent().getStringExtra("type");
        }

        if (getIntent().hasExtra("team")) {
            team = getIntent().getParcelableExtra("team");
        }

        // The team is required as well as the media. If either is missing, the activity finishes
        // without tracking anything.
        if (getIntent().hasExtra("instagram_media") && team != null) {
            InstagramMedia instagramMedia = getIntent().getParcelableExtra("instagram_media");
            HashMap<String, String> params = new HashMap<>();
            params.put("instagram_id", String.valueOf(instagramMedia.getId()));
            Analytics.tracker.trackScreen("Instagram Details", params);
            showMedia(instagramMedia);
        }
        else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemLoaded(ApiModel apiModel) {
    }

    /**
     * An updated item is removed from stored preferences and the details screen closes, because
     * the shown media no longer matches it.
     */
    @Override
    public void onItemUpdated(ApiModel apiModel) {
        PrefsStore.deleteTimelineModel(this, apiModel);
        finish();
    }
}
