/*
 * Binds a timeline row that shows one video. The constructor caches every view, and bind or
 * setVideo stores the video before calling bindVideo, which fills the title, relative time,
 * thumbnail, description, comments and like state and wires the click listeners. The
 * inlineComments flag given at construction decides the mode: either taps open the details
 * activity, or the row shows all comments with an editor for posting. Like taps run a
 * LikeToggleTask, and two specific version codes change the title and add a members-only overlay
 * whose taps go to the exclusive refresh callback.
 */
package com.veltavo.android.holders;

import android.os.Parcelable;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

public class VideoTimelineHolder extends TimelineItemViewHolder {
    private static final String TAG = "VideoTimelineHolder";
    private Context context;
    private TextView nameView,
        timeView,
        descriptionView,
        titleView,
            commentCountView,
    likeCountView;
    private ImageView thumbnailView;
    private LinearLayout commentsList;
    private LayoutInflater inflater;
    private Team team ;
    private boolean liked = false,
    inlineComments = true;
    /**
     * Kept between taps so that a new like request starts only after the previous one has finished
     * or been cancelled.
     */
    private LikeToggleTask likeTask;
    private ResultListener timelineCallback;
    private Video video;
    private ViewGroup commentWrapper;
    private ViewGroup commentEditorContainer;
    private View postCommentButton;
    private EditText commentEditor;
    private ViewGroup likeButton;
    private ViewGroup commentsButton;
    private ViewGroup shareButton;
    private ImageView iconView;
    private ViewGroup newsContent;
    private ViewGroup newsMidContent;
    /**
     * Null when the six-argument constructor is used; overlay taps then do nothing.
     */
    private TimelineRefreshListener exclusiveCallback;
    /**
     * Set once the overlay has been inflated, so rebinding this holder to another item does not
     * attach a second overlay.
     */
    private boolean overlayAdded = false;


    /**
     * Passes a null exclusive callback.
     */
    public VideoTimelineHolder(Context context, View view,LayoutInflater inflater,Team team, boolean inlineComments,ResultListener timelineCallback) {
        this(context, view, inflater, team, inlineComments, timelineCallback, null);
    }

    private void onIconClick(View v){
        if(exclusiveCallback != null){
            exclusiveCallback.onRefresh();
        }
    }

    private void bindVideo(){
        // On a null video the views keep whatever an earlier bind put in them.
        if(video == null){
            Log.e(TAG,"MEMORY IS NULL???");
            return;
        }
        liked = false;
        // The default title is the app title plus " Video"; one specific version code replaces it
        // with row_video_title.
        String title = context.getResources().getString(R.string.app_title)+ " Video";
        if(GameConfig.getVersionCode(context) == 617L) {
            title = context.getResources().getString(R.string.row_video_title);
        }
        nameView.setText(title);
        timeView.setText(DateUtils.formatRelativeTime(video.getDatetime(),context));
        // Thumbnail sources in order of preference: the Picture's best image for the screen width
        // and the view's layout height, then a non-empty thumbnail URL, then a non-empty YouTube
        // id. When none of these is present, thumbnailView is not changed.
        if(video.getThumbnailPicture() != null) {
            // The cast needs context to be an Activity, or it throws ClassCastException.
            Image thumbnail = video.getThumbnailPicture().getBestImage(ScreenMetrics.getInstance((Activity) context).getWidth(),thumbnailView.getLayoutParams().height);
            Picasso.get().load(thumbnail.getSourceURL()).into(thumbnailView);
        }else if(video.getThumbnailUrl() != null && !video.getThumbnailUrl().equals("")){
            Picasso.get().load(video.getThumbnailUrl()).into(thumbnailView);
        }else if(video.getYouTubeId() != null && !video.getYouTubeId().equals("")){
            DrawableTinter.loadVideoThumbnail(video, thumbnailView, context);
        }
        String videoLink = null;

        // The high-quality URL is preferred over HLS. When neither is present, no thumbnail click
        // listener is set in this call.
        if(video.getUrlHigh() != null){
            videoLink = video.getUrlHigh();
        }else if(video.getUrlHls() != null){
            videoLink = video.getUrlHls();
        }
        if(videoLink != null) {
            thumbnailView.setOnClickListener(new VideoLinkListener(videoLink));
        }
        titleView.setText(video.getTitle());
        // The description is rendered as HTML; a null or empty description hides the view.
        if(video.getDescription() != null && !video.getDescription().equals("")){
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(Html.fromHtml(video.getDescription()));
        }else{
            descriptionView.setVisibility(View.GONE);
        }

        // A new builder is made on each bind, and the post lambda captures it, so posts go through
        // the builder of the latest bind.
        CommentsBuilder builder = new CommentsBuilder(context,inflater,commentsList,commentCountView,commentWrapper,timelineCallback);
        // In inline mode only the latest comment is rendered. Taps on the comment list,
        // description, media or content open the details activity, and the comments button opens
        // it with focus_comment set to true.
        if(inlineComments){
            builder.renderLatestComment(video, item);
            commentsList.setClickable(true);
            commentsList.setOnClickListener((View v) -> onCommentsClick(v));
            commentsButton.setOnClickListener((View v) -> onFocusCommentsClick(v));
            descriptionView.setOnClickListener((View v) -> onDescriptionClick(v));
            newsMidContent.setOnClickListener((View v) -> onMediaClick(v));
            newsContent.setOnClickListener((View v) -> onNewsContentClick(v));
        }else{
            // Otherwise every comment is rendered, and the editor and post button are shown and
            // wired up.
            builder.renderComments(video, item);
            commentsButton.setVisibility(View.VISIBLE);
            commentsButton.setOnClickListener((View v) -> focusCommentEditor(v));
            commentEditorContainer.setVisibility(View.VISIBLE);
            postCommentButton.setOnClickListener((View v) -> postComment(builder,v));
        }
        // liked is reset above and then set from the video here, so no value carries over from an
        // earlier bind.
        liked = video.isHasLiked();

        // When the like button has no text child of its own, the like count view is recoloured
        // instead.
        TextView likeCountText = (TextView) likeButton.findViewById(R.id.like_button_text);
        if(likeCountText == null) {
            likeCountText = likeCountView;
        }
        // Both the icon and the text are tinted like_highlight_v3 when liked, and charcoal
        // otherwise.
        if(liked){
            ImageView likeIcon = (ImageView) likeButton.findViewById(R.id.like_button_photo);
            Drawable tintedDrawable = DrawableTinter.tint(likeIcon.getDrawable(), context.getResources().getColor(R.color.like_highlight_v3));
            likeIcon.setImageDrawable(tintedDrawable);
            likeCountText.setTextColor(context.getResources().getColor(R.color.like_highlight_v3));
        }else{
            ImageView likeIcon = (ImageView) likeButton.findViewById(R.id.like_button_photo);
            Drawable tintedDrawable = DrawableTinter.tint(likeIcon.getDrawable(), context.getResources().getColor(R.color.charcoal));
            likeIcon.setImageDrawable(tintedDrawable);
            likeCountText.setTextColor(context.getResources().getColor(R.color.charcoal));
        }
        // The count both picks the plural form and fills the number, so 1 gives the singular form.
        likeCountView.setText(context.getResources().getQuantityString(R.plurals.nb_likes, video.getLikeCount(), video.getLikeCount()));
        likeButton.setOnClickListener((View v) -> onLikeClick(v));
        shareButton.setOnClickListener((View v) -> shareVideo(v));
        // The share listener is wired, but the button is hidden on every bind.
        shareButton.setVisibility(View.GONE);

        // Build 615 only: the overlay is inflated and attached into the media container once per
        // holder, on the first bind.
        if(GameConfig.getVersionCode(context) == 615L){
            if(!overlayAdded) {
                inflater.inflate(R.layout.exclusive_overlay, (ViewGroup) view.findViewById(R.id.media_container), true);
                overlayAdded = true;
            }
            view.findViewById(R.id.card).setClipToOutline(false);
            View iconContainer = view.findViewById(R.id.icon_exclusive);
            ImageView iconExclusive = (ImageView) view.findViewById(R.id.img_locked_unlocked);
            View exclusiveLeftButton = view.findViewById(R.id.btn_exclusive_left);
            // A members-only video shows the lock icon and the left button, and a tap on either
            // calls exclusiveCallback. The lock image depends only on the first value of the
            // membership status.
            if (video.isMembersOnly()) {
                iconContainer.setVisibility(View.VISIBLE);
                iconContainer.setOnClickListener((View v) -> onIconClick(v));
                exclusiveLeftButton.setVisibility(View.VISIBLE);
                exclusiveLeftButton.setOnClickListener((View v) -> onLeftButtonClick(v));
                Pair<Boolean, String> membershipStatus = MySeatApiClient.getInstance(context).getMembershipStatus();
                boolean isMember = membershipStatus.first;
                if(isMember){
                    iconExclusive.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_unlocked));
                }else{
                    iconExclusive.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_locked));
                }
            }else{
                iconContainer.setVisibility(View.GONE);
                exclusiveLeftButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The team is always attached, while the timeline item is attached only when it is non-null.
     * The casts need the video and team objects to be Parcelable, or they throw
     * ClassCastException.
     */
    private void openDetails(boolean focus){
        Intent detailIntent = new Intent(context, MeredithVideoDetailsActivity.class);
        detailIntent.putExtra("video", (Parcelable) video);
        detailIntent.putExtra("team", (Parcelable) team);
        detailIntent.putExtra("focus_comment", focus);
        if(item != null) {
            detailIntent.putExtra("timeline_item", (Parcelable) item);
        }
        context.startActivity(detailIntent);
    }

    private void onCommentsClick(View v){
        openDetails(false);
    }
    private void onFocusCommentsClick(View v){
        openDetails(true);
    }

    private void onLeftButtonClick(View v){
        if(exclusiveCallback != null){
            exclusiveCallback.onRefresh();
        }
    }

    private void onDescriptionClick(View v){
        openDetails(false);
    }
    private void onMediaClick(View v){
        openDetails(false);
    }
    private void onNewsContentClick(View v){
        openDetails(false);
    }

    /**
     * Makes the editor focusable, requests focus, then forces the soft keyboard open through the
     * window token.
     */
    private void focusCommentEditor(View v){
        commentEditor.setCursorVisible(true);
        commentEditor.setFocusable(true);
        commentEditor.setFocusableInTouchMode(true);
        commentEditor.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(),InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The editor is cleared before the comment is sent; an editor holding only spaces sends an
     * empty string.
     */
    private void postComment(CommentsBuilder builder,View view){
        String content = commentEditor.getText().toString().trim();
        commentEditor.setText("");
        builder.addVideoComment(video, content);
    }

    private void onLikeClick(View v){
        // only one like request at a time
        if(likeTask == null || likeTask.isCancelled() || likeTask.getStatus() == AsyncTask.Status.FINISHED) {
            // A new task is made on each request because an AsyncTask instance can be executed
            // only once.
            likeTask = new LikeToggleTask(context, video, timelineCallback);
            likeTask.execute();
        }
    }

    private void shareVideo(View v){
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The stream extra carries the high-quality URL as a String.
        sharingIntent.putExtra(Intent.EXTRA_STREAM,video.getUrlHigh());
        sharingIntent.setType("video/*");
        context.startActivity(sharingIntent);
    }

    /**
     * item is left unchanged, so the details activity and the comment rendering still use the item
     * from the last bind call.
     */
    public void setVideo(Video video){
        this.video = video;
        bindVideo();
    }

    @Override
    public void bind(TimelineItem entry) {
        // item is set before bindVideo because the comment builder and openDetails read it.
        this.item = entry;
        video = entry.getVideo();
        bindVideo();
    }

    public VideoTimelineHolder(Context context, View view,LayoutInflater inflater,Team team,boolean inlineComments, ResultListener timelineCallback, TimelineRefreshListener exclusiveCallback) {
        super(view, 0);
        this.inflater = inflater;
        this.context = context;
        this.team = team;
        this.inlineComments = inlineComments;
        this.timelineCallback = timelineCallback;
        this.exclusiveCallback = exclusiveCallback;
        nameView = (TextView) view.findViewById(R.id.news_name);
        timeView = (TextView) view.findViewById(butterknife.R.id.time);
        thumbnailView = (ImageView) view.findViewById(R.id.video_thumbnail);
        titleView = (TextView) view.findViewById(R.id.video_title);
        descriptionView = (TextView) view.findViewById(R.id.video_description);
        commentCountView = (TextView) view.findViewById(R.id.nb_comments);
        commentsList = (LinearLayout) view.findViewById(R.id.comments_list);
        likeCountView = (TextView) view.findViewById(R.id.nb_likes);
        commentWrapper = (ViewGroup)  view.findViewById(R.id.comment_wrapper);
        commentEditorContainer = (ViewGroup)  view.findViewById(R.id.comment_editor_container);
        postCommentButton = view.findViewById(R.id.post_comment_button);
        commentEditor = (EditText)  view.findViewById(R.id.comment_editor);
        likeButton = (ViewGroup)  view.findViewById(R.id.like_button);
        commentsButton = (ViewGroup)  view.findViewById(R.id.btn_comments);
        shareButton = (ViewGroup)  view.findViewById(R.id.share_button);
        iconView = (ImageView)  view.findViewById(butterknife.R.id.icon);
        newsContent = (ViewGroup)  view.findViewById(R.id.news_content);
        newsMidContent = (ViewGroup)  view.findViewById(R.id.news_mid_content);
    }

    /**
     * The url is fixed when the listener is made, but onClick reads the holder's current video and
     * item when the tap happens.
     */
    public class VideoLinkListener implements View.OnClickListener{

        private String url;

        public VideoLinkListener(String url){
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            if(GameConfig.getVersionCode(context) == 615L || video.getUserVideo() != null || video.getYouTubeId() != null) {
                Intent videoDetailIntent = new Intent(context, MeredithVideoDetailsActivity.class);
                videoDetailIntent.putExtra("video", (Parcelable) video);
                videoDetailIntent.putExtra("timeline_item", (Parcelable) item);
                context.startActivity(videoDetailIntent);
            }else{
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.parse(url), "video/*");
                context.startActivity(videoIntent);
            }
        }
    }

}
