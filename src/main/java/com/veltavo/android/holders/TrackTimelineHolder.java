/*
 * Renders one track story in the timeline: message, relative time, like state, picture, lock state
 * and comments. Taps lead to the like task, the player, a login prompt, a refresh or the track
 * details screen. Two layouts are handled, chosen by whether the platform setting equals "dark".
 * In that layout the constructor finds two comment slots and bind starts a rotator that cycles
 * through the track's comments every two seconds; in the other, bind hands the comment views to
 * CommentsBuilder. The track field set by bind is read by every click handler, and the rotation
 * state is shared between the attach listener, startCommentRotation, stopCommentRotation and the
 * rotator.
 */
package com.veltavo.android.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Track;
import com.veltavo.android.music.ExclusiveTrackDetailsActivity;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

/**
 * View holder for a timeline track story
 */

public class TrackTimelineHolder extends TimelineItemViewHolder {
    /**
     * Lock icon and exclusive views are shown for members-only tracks and hidden for other
     * tracks.
     */
    private ImageView lockIcon;
    private View exclusiveLeftButton, exclusiveIcon;

    /**
     * Target size for the track picture: it picks the best image variant, then the width is used
     * as is and the shown height is recomputed from the chosen image's aspect ratio.
     */
    private int imageWidth, imageHeight;
    /**
     * When true, picture taps can open the details screen, the dark layout can show the comment
     * button and rotator, and the other layout renders only the latest comment; when false, the
     * other layout renders all comments and shows the comment editor.
     */
    private boolean expanded;
    /**
     * Set at the start of each bind and read by every click handler and by isMembersOnlyLocked, so
     * they act on the most recently bound track.
     */
    private Track track;
    private View likeButton;
    private ImageView likeIcon;
    private ImageView userImage;
    private TextView agoLabel, messageLabel, nbLikesLabel, likeLabel;
    private ImageView playButton;
    /**
     * Receives play requests; when null the play button does nothing beyond the lock check.
     */
    private SpotifyPlayerFragment musicListener;
    private ViewGroup commentsButton;
    private TextView commentCount, commentCountLabel;
    private ViewGroup commentWrapper;
    private ViewGroup commentEditorContainer;
    private ViewGroup commentsView;
    private Context context;
    /**
     * These slot views, with the two containers and commentCheck1/2, are assigned only in the dark
     * branch of the constructor and stay null in the other layout.
     */
    private TextView commentUser1, commentUser2, commentText1, commentText2;
    private View commentContainer2, commentContainer1;
    /**
     * Current like task; a new one starts only when this is absent, cancelled or finished, so a
     * tap while a toggle is still in flight is ignored.
     */
    private LikeToggleTask commentTask;
    private ImageView commentCheck1, commentCheck2;
    private LayoutInflater inflater;
    private TimelineRefreshListener listener;
    private ResultListener timelineListener;
    /**
     * True while the comment rotator is scheduled; the rotator checks it on each run and stops
     * posting itself once it is cleared.
     */
    private boolean rotating = false;


    public TrackTimelineHolder(Context context, View view,
                               int imageWidth, int imageHeight,
                               TimelineRefreshListener listener,
                               ResultListener timelineListener,
                               SpotifyPlayerFragment musicListener,
                               boolean expanded, LayoutInflater inflater) {
        super(view, 1);

        this.listener = listener;
        this.timelineListener = timelineListener;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.context = context;
        this.expanded = expanded;

        //Locked Items
        lockIcon = (ImageView) itemView.findViewById(R.id.img_locked_unlocked);
        exclusiveLeftButton = itemView.findViewById(R.id.btn_exclusive_left);
        exclusiveIcon = itemView.findViewById(R.id.icon_exclusive);

        likeButton = itemView.findViewById(R.id.like_button);
        likeIcon = (ImageView) itemView.findViewById(R.id.like_button_photo);
        userImage = (ImageView) itemView.findViewById(R.id.user_img);
        agoLabel = (TextView) itemView.findViewById(R.id.ago);
        messageLabel = (TextView) itemView.findViewById(R.id.message);
        nbLikesLabel = (TextView) itemView.findViewById(R.id.nb_likes);
        likeLabel = itemView.findViewById(R.id.like_label);

        RoundedLinearLayout wrapper = (RoundedLinearLayout) (itemView.findViewById(R.id.rounded_container));
        wrapper.setCornerRadii(50, 50, 50, 50);
        playButton = (ImageView) itemView.findViewById(R.id.btn_play);
        this.musicListener = musicListener;
        commentsButton = (ViewGroup) itemView.findViewById(R.id.btn_comments);
        commentCount = (TextView) itemView.findViewById(R.id.nb_comments);
        commentCountLabel = itemView.findViewById(R.id.comment_label);
        this.inflater = inflater;

        // In the dark layout the rotation is tied to the window: attaching restarts a rotator
        // created earlier, and detaching stops it so no callbacks keep running for a view that is
        // off screen.
        if(GameConfig.getPlatform(context).equals("dark")){

            commentUser1 = (TextView)itemView.findViewById(R.id.comment_username_1);
            commentUser2 = (TextView)itemView.findViewById(R.id.comment_username_2);
            commentText1 = (TextView)itemView.findViewById(R.id.comment_text_1);
            commentText2 = (TextView)itemView.findViewById(R.id.comment_text_2);
            commentContainer1 = itemView.findViewById(R.id.comment_container_1);
            commentContainer2 = itemView.findViewById(R.id.comment_container_2);
            commentCheck1 = (ImageView)itemView.findViewById(R.id.comment_check1);
            commentCheck2 = (ImageView)itemView.findViewById(R.id.comment_check2);
            commentsView = (ViewGroup) itemView.findViewById(R.id.comments_view);
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Restarts only if startCommentRotation has already built a rotator and it is
                    // not running, so reattaching never posts a second copy.
                    if (handler != null && commentRotation != null && !rotating) {
                        rotating = true;
                        handler.post(commentRotation);
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    stopCommentRotation();
                }
            });
        }else{
            // Here commentsView is the list that CommentsBuilder fills, instead of the rotating
            // slots.
            commentsView = (ViewGroup) itemView.findViewById(R.id.comments_list);
            commentWrapper = (ViewGroup) itemView.findViewById(R.id.comment_wrapper);
            commentEditorContainer = (ViewGroup) itemView.findViewById(R.id.comment_editor_container);
        }

        CardView cardView = (CardView) itemView.findViewById(R.id.card);
        // The card is optional in the layout, so it is configured only when present.
        if(cardView != null){
            cardView.setClipToOutline(false);
        }
    }

    private void openUserTrack(final TimelineItem item, View v) {
        // Because of the short-circuit, the lock check and its refresh run only for the expanded
        // item.
        if(expanded && !isMembersOnlyLocked()) {
            Intent intent = new Intent(context, ExclusiveTrackDetailsActivity.class);
            intent.putExtra("track", (Parcelable) track);
            intent.putExtra("timeline_item", (Parcelable) item);
            context.startActivity(intent);
        }
    }

    private void onLockedLeftClick(View view) {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void onLockedIconClick(View view) {
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * Starts the login and sign-up screen with requestCode 1 passed as an intent extra.
     */
    private void onLoginConfirmed(DialogInterface dialog, int whichButton) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        context.startActivity(intent);
    }

    // Display a modal if the user is not logged in, prompting to sign up
    private void showLoginPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getResources().getString(R.string.login))
                .setMessage(context.getResources().getString(R.string.login_message))
                .setPositiveButton(context.getResources().getString(R.string.login), (dialog, whichButton) -> {
                    //Intent to go to the authentication activity
                    onLoginConfirmed(dialog, whichButton);
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Treats the user as logged out when the session equals "nobody" or the user id is 0; in that
     * case it shows the login prompt itself before returning false, so callers need not prompt.
     */
    private boolean isLoggedIn() {

        // Check for missing session information
        if (MySeatApiClient.getInstance(context).getSession().equals("nobody")
                || MySeatApiClient.getInstance(context).getUserId() == 0) {
            // This session is not valid
            showLoginPrompt();
            return false;
        }

        return true;
    }

    /**
     * Locked means the track is members-only and the first element of the membership status is
     * false. A locked result also asks the listener to refresh, so a tap on a locked track
     * refreshes instead of opening anything.
     */
    private boolean isMembersOnlyLocked() {

        if (track.isMembersOnly() && !(Boolean) MySeatApiClient.getInstance(context).getMembershipStatus().first) {
            // Refresh this track
            if (listener != null) {
                listener.onRefresh();
            }

            return true;
        }

        return false;
    }

    /**
     * Builds the same intent as the other openers, plus the focus_comment extra set to true; used
     * by the comments button in the dark layout.
     */
    private void openCommentsFocused(final TimelineItem item, View view) {
        if(!isMembersOnlyLocked()) {
            Intent intent = new Intent(context, ExclusiveTrackDetailsActivity.class);
            intent.putExtra("track", (Parcelable) track);
            intent.putExtra("focus_comment", true);
            intent.putExtra("timeline_item", (Parcelable) item);
            context.startActivity(intent);
        }
    }

    /**
     * Used by the comments button in the non-dark layout; builds the same intent as
     * openTrackFromItem, which serves taps on the whole item.
     */
    private void openCommentsFromButton(final TimelineItem item, View view) {
        if(!isMembersOnlyLocked()) {
            Intent intent = new Intent(context, ExclusiveTrackDetailsActivity.class);
            intent.putExtra("track", (Parcelable) track);
            intent.putExtra("timeline_item", (Parcelable) item);
            context.startActivity(intent);
        }
    }

    private void openTrackFromItem(final TimelineItem item, View view) {
        if(!isMembersOnlyLocked()) {
            Intent intent = new Intent(context, ExclusiveTrackDetailsActivity.class);
            intent.putExtra("track", (Parcelable) track);
            intent.putExtra("timeline_item", (Parcelable) item);
            context.startActivity(intent);
        }
    }


    private void onLikeButtonClick(View view) {

        // Liking needs a valid session; isLoggedIn shows the prompt when it fails.
        if(isLoggedIn()) {
            // Like the track
            if (commentTask == null ||
                    commentTask.isCancelled() ||
                    commentTask.getStatus() == AsyncTask.Status.FINISHED) {
                commentTask = new LikeToggleTask(context, track, timelineListener);
                commentTask.execute();
            }
        }
    }

    /**
     * The lock check comes first, so a locked track only triggers a refresh and is never handed to
     * the player.
     */
    private void onPlayClick(View view) {
        if (isMembersOnlyLocked()) {
            return;
        }

        if(musicListener != null) {
            musicListener.playWavTrack(track);
        }
    }

    @Override
    public void bind(final TimelineItem item) {
        // Everything below reads this field; the click handlers set below capture the item but
        // read track when they are clicked.
        track = item.getTrack();

            // The dark layout sets fonts, a filled or empty heart and, when allowed, the comment
            // button and rotator; the other layout hands comments to CommentsBuilder and colours
            // the like icon and text.
            if(GameConfig.getPlatform(context).equals("dark")) {
                // Both fonts are loaded from the assets on every bind.
                Typeface fontFace1 = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
                messageLabel.setTypeface(fontFace1);

                Typeface fontFace2 = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-light-opentype.otf");
                agoLabel.setTypeface(fontFace2);

                nbLikesLabel.setText(StringUtils.formatInt(track.getLikeCount()));
                // The plural word is picked from the like count, while the number itself goes into
                // nbLikesLabel.
                likeLabel.setText(context.getResources().getQuantityString(R.plurals.nb_likes_no_num, track.getLikeCount()));

                if(track.isHasLiked()){
                    likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart));
                }else{
                    likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart_empty));
                }

                // The chosen heart, filled or empty, gets the same highlight tint either way.
                Drawable activeDrawable = DrawableTinter.tint(likeIcon.getDrawable(), context.getResources().getColor(R.color.like_highlight));
                likeIcon.setImageDrawable(activeDrawable);

                // Comments show only in the expanded item and only when the track allows them;
                // otherwise the button and the comment slots are both hidden.
                if (expanded && track.isCommentsEnabled()) {
                    commentCount.setText(StringUtils.formatInt(track.getCommentCount()));
                    commentCountLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num,
                            track.getCommentCount()).toUpperCase());
                    commentsButton.setOnClickListener(view -> openCommentsFocused(item, view));
                    commentsButton.setVisibility(View.VISIBLE);

                    // Rotation starts only with at least one comment, which the rotator needs
                    // because it takes the index modulo the comment count.
                    if (track.getComments().size() > 0) {
                        commentsView.setVisibility(View.VISIBLE);
                        startCommentRotation(track);
                    } else {
                        commentsView.setVisibility(View.GONE);
                    }
                } else {
                    commentsView.setVisibility(View.GONE);
                    commentsButton.setVisibility(View.GONE);
                }
            }else {

                //Render the comments
                CommentsBuilder builder = new CommentsBuilder(context, inflater,
                        (LinearLayout) commentsView, commentCount, commentWrapper, timelineListener);

                // The expanded item renders only the latest comment, and taps on the comments
                // button or the whole item open the details screen; otherwise all comments are
                // rendered and the editor is shown.
                if (expanded) {
                    builder.renderLatestComment(track, item);
                    commentsButton.setOnClickListener(view -> openCommentsFromButton(item, view));
                    itemView.setOnClickListener(view -> openTrackFromItem(item, view));
                } else {
                    builder.renderComments(track, item);
                    commentEditorContainer.setVisibility(View.VISIBLE);
                }

                ImageView icon = (ImageView) likeButton.findViewById(R.id.like_button_photo);
                Drawable drawable = icon.getDrawable();
                TextView likeText = (TextView) likeButton.findViewById(R.id.like_button_text);

                // When the layout has no separate like text, the count label takes the like colour
                // instead.
                if(likeText == null){
                    likeText = nbLikesLabel;
                }

                if (track.isHasLiked()) {
                    drawable = DrawableTinter.tint(drawable, context.getResources().getColor(R.color.like_highlight_v3));
                    likeText.setTextColor(context.getResources().getColor(R.color.like_highlight_v3));
                } else {
                    drawable = DrawableTinter.tint(drawable, context.getResources().getColor(R.color.charcoal));
                    likeText.setTextColor(context.getResources().getColor(R.color.charcoal));
                }

                icon.setImageDrawable(drawable);
                // Here the plural string holds the number itself, unlike the dark layout, which
                // shows the number and the word in two labels.
                nbLikesLabel.setText(context.getResources().getQuantityString(R.plurals.nb_likes,
                        track.getLikeCount(), track.getLikeCount()));
            }

        // Newlines become <br /> before HTML parsing, since Html.fromHtml would otherwise treat
        // them as plain whitespace.
        String text = track.getMessage().replace("\n", "<br />");
        messageLabel.setText(Html.fromHtml(text));
        agoLabel.setText(DateUtils.formatRelativeTime(track.getDatetime(), context));
        // Set on every bind so the handlers act on the newly bound track.
        likeButton.setOnClickListener((view) -> onLikeButtonClick(view));
        playButton.setOnClickListener((view) -> onPlayClick(view));

        if (track.getPicture() != null) {
            Image image = track.getPicture().getBestImage(imageWidth, imageHeight);
            // Calculate the new height value that will keep the old aspect ratio
            float width = imageWidth;
            // Example: with imageWidth 600 and a chosen image of 1200 x 800, height is 800 * (600
            // / 1200) = 400, so Picasso resizes to 600 x 400 and centerCrop fills that box; the
            // float is truncated when cast to int.
            float height = image.getHeight() * (width / image.getWidth());

            Picasso.get()
                    .load(image.getSourceURL())
                    .resize(imageWidth, (int) height)
                    .centerCrop()
                    .into(userImage);
        }else{
            // Without a picture, each layout shows its own placeholder.
            if(GameConfig.getPlatform(context).equals("dark")){
                userImage.setImageDrawable(context.getResources().getDrawable(R.drawable.header_pic_placeholder));
            }else{
                userImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_placeholder));
            }
        }

        // The picture tap is set every time, since openUserTrack checks expanded and the lock
        // itself.
        userImage.setOnClickListener((view) -> openUserTrack(item, view));

        // Members-only tracks always show the lock icon, with the unlocked or locked image picked
        // from the current membership status; taps on the exclusive views only request a refresh.
        if(track.isMembersOnly()) {
            exclusiveLeftButton.setVisibility(View.VISIBLE);
            exclusiveLeftButton.setOnClickListener((view) -> onLockedLeftClick(view));

            exclusiveIcon.setVisibility(View.VISIBLE);
            exclusiveIcon.setOnClickListener((view) -> onLockedIconClick(view));
            lockIcon.setVisibility(View.VISIBLE);

            if ((Boolean) MySeatApiClient.getInstance(context).getMembershipStatus().first) {
                // Show the unlocked icon
                lockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.players_pro));
            } else {
                // Show the locked icon
                lockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.player_free));
            }
        } else {
            exclusiveLeftButton.setVisibility(View.GONE);
            exclusiveIcon.setVisibility(View.GONE);
            lockIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shared between startCommentRotation, stopCommentRotation, the attach listener and the
     * rotator, which posts commentRotation again through it.
     */
    private Handler handler;
    private Runnable commentRotation;

    /**
     * Start rotating animation for comment
     * @param track the track whose comments are rotated
     */
    public void startCommentRotation(Track track){
        // Stopping first clears rotating and removes any pending run, so rebinding the holder to a
        // new track does not leave two rotators running; rotating is false afterwards.
        stopCommentRotation();
        if(!rotating) {
            // The handler is bound to the looper of the calling thread, and the rotator runs
            // there.
            handler = new Handler();
            commentRotation = new CommentRotator(track);
            rotating = true;
            handler.post((CommentRotator) commentRotation);
        }
    }

    private void stopCommentRotation() {
        // Clearing the flag keeps a rotator that runs later from posting itself again, and
        // removeCallbacks drops any run already queued.
        rotating = false;
        if (handler != null) {
            handler.removeCallbacks(commentRotation);
        }
    }

    /**
     * Comment rotation stuff
     */
    private class CommentRotator implements Runnable {
        /**
         * The track whose comments are cycled, fixed when the rotator is built and separate from
         * the holder's track field.
         */
        private Track track;
        /**
         * Starts at -1 so that the first run advances it to 0.
         */
        private int commentIndex;
        /**
         * When true the next comment goes into the second container, which slides in while the
         * first fades out; when false the roles are swapped.
         */
        private boolean showFirstSlot = true;


        public CommentRotator(Track track) {
            this.track = track;
            commentIndex = -1;
        }

        @Override
        public void run() {

            if (rotating) {
                commentIndex++;
                // Example: with 3 comments the indices shown are 0, 1, 2, 0, 1 and so on, landing
                // in alternating slots.
                commentIndex = commentIndex % track.getComments().size();

                if (showFirstSlot) {

                    // The check mark is shown only while a member's comment is in that slot.
                    if(track.getComments().get(commentIndex).getUser().isMember()){
                        // Render icon corresponding to membership status
                        commentCheck2.setVisibility(View.VISIBLE);

                        // Tint the check mark for these version codes
                        if (GameConfig.getVersionCode(context) == 610 || GameConfig.getVersionCode(context) == 613) {
                            DrawableTinter.tintImageView(context, commentCheck2, R.color.exclusive_check_mark);
                        }
                    } else {
                        commentCheck2.setVisibility(View.GONE);
                    }

                    commentUser2.setText(track.getComments().get(commentIndex).getUser().getName());
                    commentText2.setText(track.getComments().get(commentIndex).getMessage());
                    // The container moves down from one parent height above its place to its
                    // place, with no horizontal movement.
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(500);

                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(500);


                    // The set shares one interpolator, so the slide and the fade run together over
                    // 500 ms, speeding up and then slowing down.
                    AnimationSet group = new AnimationSet(true);
                    group.addAnimation(animation);
                    group.addAnimation(fadeIn);
                    group.setDuration(500);
                    group.setInterpolator(new AccelerateDecelerateInterpolator());
                    group.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            commentContainer2.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    // The outgoing slot fades over the same 500 ms and is set to GONE when it
                    // ends, so only one slot remains visible between runs.
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(500);
                    fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            commentContainer1.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    commentContainer2.setVisibility(View.VISIBLE);
                    commentContainer2.startAnimation(group);
                    commentContainer1.startAnimation(fadeOut);

                } else {

                    // Same steps as the branch above with the slots swapped: the comment goes into
                    // the first container and the second one fades out.
                    if(track.getComments().get(commentIndex).getUser().isMember()){
                        // Render icon corresponding to membership status
                        commentCheck1.setVisibility(View.VISIBLE);

                        // Tint the check mark for these version codes
                        if (GameConfig.getVersionCode(context) == 610 || GameConfig.getVersionCode(context) == 613) {
                            DrawableTinter.tintImageView(context, commentCheck1, R.color.exclusive_check_mark);
                        }
                    } else {
                        commentCheck1.setVisibility(View.GONE);
                    }

                    commentUser1.setText(track.getComments().get(commentIndex).getUser().getName());
                    commentText1.setText(track.getComments().get(commentIndex).getMessage());
                    TranslateAnimation animation = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(500);

                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(500);


                    AnimationSet group = new AnimationSet(true);
                    group.addAnimation(animation);
                    group.addAnimation(fadeIn);
                    group.setDuration(500);
                    group.setInterpolator(new AccelerateDecelerateInterpolator());
                    group.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            commentContainer1.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                    fadeOut.setDuration(500);
                    fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            commentContainer2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    commentContainer1.setVisibility(View.VISIBLE);
                    commentContainer1.startAnimation(group);
                    commentContainer2.startAnimation(fadeOut);

                }

                // Toggled after each run so consecutive comments land in alternating slots.
                showFirstSlot = !showFirstSlot;
                // The next comment comes 2000 ms after this run, leaving 1500 ms after each 500 ms
                // transition; this repeats until stopCommentRotation clears the flag and removes
                // the callback.
                handler.postDelayed(commentRotation, 2000);

            }

        }
    }

}
