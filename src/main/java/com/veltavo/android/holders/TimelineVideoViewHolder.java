/*
 * Binds one video entry of a timeline list to its row view: the thumbnail, relative time, title,
 * categories, like and comment counts, a members-only lock, and two comment slots that cycle
 * through the video's comments. bind stores the timeline item and then fills every view from its
 * video. The click listeners it sets either start a background like request, ask the timeline
 * listener to refresh, or open the video details screen. Comment cycling runs on a Handler that
 * reposts a CommentRotator every two seconds. The rotating flag, shared by the attach listener,
 * startCommentRotation and the rotator, stops the cycling when the row leaves the window and lets
 * it resume on reattach. Liking needs a logged-in session and opening a members-only video needs a
 * membership; otherwise a login dialog or a refresh request takes the place of the action.
 */
package com.veltavo.android.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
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
import com.squareup.picasso.Target;

import java.util.Collections;

/**
 * Row holder for a video. The constructor looks up all child views once, and each bind reuses them
 * for the next video, so every bind has to reset any view state it changed for an earlier one.
 */
public class TimelineVideoViewHolder extends TimelineItemViewHolder {

    private TextView timeText;
    private ImageView userImage;
    private TextView messageText;
    private ImageView likeIcon;
    private RoundedLinearLayout roundedContainer;
    private TextView likeLabel;
    private TextView commentLabel;
    private View commentContainer1;
    private View commentContainer2;
    private TextView commentUsername1;
    private TextView commentUsername2;
    private TextView commentText1;
    private TextView commentText2;
    private ImageView commentCheck1;
    private ImageView commentCheck2;
    private ViewGroup commentsButton;
    private TextView likesCountText;
    private TextView commentsCountText;
    private TextView categoryText;
    private ViewGroup commentsView;
    private RoundedLinearLayout categoryContainer;
    private ViewGroup exclusiveIcon;
    private ViewGroup exclusiveLeftButton;
    private ImageView playButton;
    private ImageView lockIcon;
    private ViewGroup likeButton;

    private Context context;
    private int screenWidth;
    /**
     * Video from the last bind. The attach listener reads it to restart rotation and
     * checkMembersOnly reads its flag. It is null until the first bind.
     */
    private Video video;
    /**
     * Rotator currently scheduled on handler. It is replaced on each startCommentRotation call and
     * is the runnable that each step reposts for the next tick.
     */
    private Runnable rotateRunnable;
    /**
     * Created by startCommentRotation when no rotation is running, with no looper argument, so
     * steps run on the thread that started the rotation.
     */
    private Handler handler;
    /**
     * True while a rotation is scheduled. Detach clears it so a step already queued returns
     * without touching the views.
     */
    private boolean rotating = false;

    /**
     * Copy of the video's liked state at bind time; it only chooses between the filled and the
     * empty heart.
     */
    private boolean liked = false;
    /**
     * Last like request, kept so that a new one starts only after the previous one has finished or
     * was cancelled.
     */
    private LikeToggleTask likeTask;

    private ResultListener likeCallback;
    private TimelineRefreshListener clickListener;

    // Target used to load video thumbnails.
    private Target thumbnailTarget;

    /**
     * Resolves every child view once and applies the tints that do not depend on the video, so
     * bind only has to set content.
     */
    public TimelineVideoViewHolder(Context context, View itemView, int screenWidth, int layout, int type, LayoutInflater inflater, TimelineRefreshListener listener, ResultListener likeCallback) {
        super(itemView, type);

        clickListener = listener;
        this.likeCallback = likeCallback;
        this.timeText = (TextView) itemView.findViewById(R.id.time);
        this.userImage = (ImageView) itemView.findViewById(R.id.user_img);
        this.messageText = (TextView) itemView.findViewById(R.id.message);
        this.likeIcon = (ImageView) itemView.findViewById(R.id.like_icon);
        this.roundedContainer = (RoundedLinearLayout) itemView.findViewById(R.id.rounded_container);
        this.likeLabel = (TextView) itemView.findViewById(R.id.like_label);
        this.commentLabel = (TextView) itemView.findViewById(R.id.comment_label);
        this.commentContainer1 = itemView.findViewById(R.id.comment_container_1);
        this.commentContainer2 = itemView.findViewById(R.id.comment_container_2);
        this.commentUsername1 = (TextView) itemView.findViewById(R.id.comment_username_1);
        this.commentUsername2 = (TextView) itemView.findViewById(R.id.comment_username_2);
        this.commentText1 = (TextView) itemView.findViewById(R.id.comment_text_1);
        this.commentText2 = (TextView) itemView.findViewById(R.id.comment_text_2);
        this.commentCheck1 = (ImageView) itemView.findViewById(R.id.comment_check1);
        this.commentCheck2 = (ImageView) itemView.findViewById(R.id.comment_check2);
        this.commentsButton = (ViewGroup) itemView.findViewById(R.id.btn_comments);
        this.likesCountText = (TextView) itemView.findViewById(R.id.nb_likes);
        this.commentsCountText = (TextView) itemView.findViewById(R.id.nb_comments);
        this.categoryText = (TextView) itemView.findViewById(R.id.category);
        this.commentsView = (ViewGroup) itemView.findViewById(R.id.comments_view);
        this.categoryContainer = (RoundedLinearLayout) itemView.findViewById(R.id.rounded_category_container);
        this.exclusiveIcon = (ViewGroup) itemView.findViewById(R.id.icon_exclusive);
        this.exclusiveLeftButton = (ViewGroup) itemView.findViewById(R.id.btn_exclusive_left);
        this.lockIcon = (ImageView) itemView.findViewById(R.id.img_locked_unlocked);
        this.playButton = (ImageView) itemView.findViewById(R.id.play_btn);
        this.context = context;
        this.screenWidth = screenWidth;
        this.likeButton = (ViewGroup) itemView.findViewById(R.id.like_button);

        ImageView social_icon = (ImageView) itemView.findViewById(R.id.social_icon);
        DrawableTinter.tintImageView(context, social_icon, R.color.top_left_video);

        // The badge background is tinted in place and set back, so it shows the badge color before
        // any bind.
        Drawable drawable = this.exclusiveIcon.getBackground();
        DrawableTinter.tint(drawable, context.getResources().getColor(R.color.excl_icon_bg));
        this.exclusiveIcon.setBackground(drawable);

        drawable = exclusiveLeftButton.getBackground();
        DrawableTinter.tint(drawable, context.getResources().getColor(R.color.excl_icon_bg));
        exclusiveLeftButton.setBackground(drawable);
        DrawableTinter.tintImageView(context, lockIcon, R.color.excl_padlock);

        ImageView padlock = (ImageView) itemView.findViewById(R.id.icon_left);
        DrawableTinter.tintImageView(context, padlock, R.color.excl_padlock);

        // Rotation follows window attachment: detaching stops it, and reattaching restarts it for
        // the bound video. Reattaching restarts it only when none is running and the video has
        // comments, because the rotator needs a non-empty list.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!rotating && video != null && video.getComments().size() > 0) startCommentRotation(video);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The flag is cleared before the pending step is removed, so a step already taken
                // off the queue also returns early.
                rotating = false;
                if (handler != null) handler.removeCallbacks(rotateRunnable);
            }
        });
    }

    /**
     * Toggles the like through a background task whose result goes to likeCallback. This holder
     * does not change the heart or the count itself.
     */
    private void likeVideo(final Video video, View view) {
        if (!canLike()) {
            // Shows the login dialog but does not like the video
            return;
        }

        // A tap while the task is pending or running is ignored, so rapid taps send one request at
        // a time.
        if (likeTask == null || likeTask.isCancelled() || likeTask.getStatus() == AsyncTask.Status.FINISHED) {
            likeTask = new LikeToggleTask(context, video, likeCallback);
            likeTask.execute();
        }
    }

    /**
     * Tapping the members-only badge does not navigate; it only asks the timeline listener to
     * refresh.
     */
    private void onExclusiveClick(View view) {
        if (clickListener != null) clickListener.onRefresh();
    }

    private void onExclusiveLeftClick(View view) {
        if (clickListener != null) clickListener.onRefresh();
    }

    /**
     * Fills every view of the row from the video and wires its click listeners. It is called from
     * bind after this.item is set.
     */
    private void bindVideo(final Video video) {
        this.video = video;

        // Calculate the view height to use for horizontal video.
        final int imageHeight = (int)(screenWidth * 460 / 620);
        userImage.getLayoutParams().height = imageHeight;
        // The placeholder color is set first, so a recycled row does not keep showing the previous
        // video's thumbnail while the new one loads or when no source exists.
        userImage.setImageDrawable(context.getDrawable(R.color.text_extralight));

        // Load the thumbnail for the video.
        if (thumbnailTarget != null) Picasso.get().cancelRequest(thumbnailTarget);
        // The previous request was cancelled just above, so a late bitmap for the previous video
        // cannot land on this row.
        thumbnailTarget = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeholder) { }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) { }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The bitmap is centered into the fixed width and height instead of being set
                // directly. A failed load leaves the placeholder in place.
                DrawableTinter.setCenteredBitmap(bitmap, screenWidth, imageHeight, userImage);
            }
        };

        // Thumbnail sources in order of precedence: a picture, with the best size chosen for the
        // image box; then a non-empty URL; then a YouTube id. With none of them, the placeholder
        // color stays.
        if (video.getThumbnailPicture() != null) {
            Picasso.get()
            .load(video.getThumbnailPicture().getBestImage(screenWidth, imageHeight).getSourceURL())
            .into(thumbnailTarget);
        } else if (video.getThumbnailUrl() != null && !video.getThumbnailUrl().equals("")) {
            Picasso.get().load(video.getThumbnailUrl()).into(thumbnailTarget);
        } else if (video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
            // This path hands the image view to DrawableTinter instead of loading into
            // thumbnailTarget.
            DrawableTinter.loadVideoThumbnail(video, userImage, context);
        }

        roundedContainer.setCornerRadii(50, 50, 50, 50);

        // The timeline item's date takes precedence over the video's own date. bind() sets
        // this.item before calling this method.
        if (this.item != null) {
            timeText.setText(DateUtils.formatRelativeTime(this.item.getDatetime(), context));
        } else {
            timeText.setText(DateUtils.formatRelativeTime(video.getDatetime(), context));
        }

        userImage.setOnClickListener(view -> openVideo(video, view));
        playButton.setOnClickListener(view -> openVideoAutoplay(video, view));

        // Both typefaces are read from assets on every bind. The book face is also used for the
        // category text below.
        Typeface google_sans_bk = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
        this.messageText.setTypeface(google_sans_bk);

        Typeface google_sans_light = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-light-opentype.otf");
        this.timeText.setTypeface(google_sans_light);

        // Newlines become <br /> because Html.fromHtml treats raw newlines as whitespace. The rest
        // of the title is rendered as HTML, so any markup in it is interpreted.
        String vtitle = video.getTitle().replace("\n", "<br />");
        this.messageText.setText(Html.fromHtml(vtitle));

        // display category
        if (video.getCategories().equals("")) {
            // An empty category string hides the badge. Both branches set visibility because the
            // row is reused for other videos.
            this.categoryContainer.setVisibility(View.GONE);
        }
        else {
            this.categoryContainer.setVisibility(View.VISIBLE);
            this.categoryContainer.setCornerRadii(0, 30, 30, 0);
            this.categoryText.setTypeface(google_sans_bk);
            // Adds a space after each comma and then collapses doubled spaces: "Drama,News, Live"
            // becomes "Drama, News,  Live" and then "Drama, News, Live".
            String categoryStr = video.getCategories().replace(",", ", ").replace("  ", " ");
            this.categoryText.setText(categoryStr);
        }

        // display comment button
        this.commentsCountText.setText(StringUtils.formatInt(video.getCommentCount()));

        String commentLabelText = "COMMENT";
        // Any count other than one takes the plural, so 0 gives COMMENTS and 1 gives COMMENT.
        if (video.getCommentCount() != 1) commentLabelText += "S";
        this.commentLabel.setText(commentLabelText);

        // Sorts the video's own comment list in place, newest first, so the rotator starts with
        // the latest comment. A comment dated after another compares as smaller.
        Collections.sort(video.getComments(), (first, second) -> {
            if (first.getDatetime().after(second.getDatetime())) return -1;
            if (first.getDatetime().before(second.getDatetime())) return 1;
            return 0;
        });

        // Rotation starts only for a non-empty list, because the rotator takes its index modulo
        // the list size, which would divide by zero for an empty list.
        if (video.getComments().size() > 0) {
            this.commentsView.setVisibility(View.VISIBLE);
            // If a rotation from an earlier bind is still running, startCommentRotation swaps its
            // rotator for one bound to this video instead of adding a second one.
            startCommentRotation(video);
        } else {
            this.commentsView.setVisibility(View.GONE);
        }

        commentsButton.setOnClickListener(view -> openVideoComments(video, view));

        // Like count
        liked = video.isHasLiked();
        // The count text and the plural label come from the same like count, so a count of 1 picks
        // the singular form of the label.
        likesCountText.setText(StringUtils.formatInt(video.getLikeCount()));
        likeLabel.setText(context.getResources().getQuantityString(R.plurals.nb_likes_no_num, video.getLikeCount()));

        // Like button
        if (liked) {
            likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart));
        } else {
            likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart_empty));
        }
        // The heart is tinted after it is chosen, so both the filled and the empty heart take the
        // highlight color.
        Drawable tintedDrawable = DrawableTinter.tint(likeIcon.getDrawable(), context.getResources().getColor(R.color.like_highlight));
        likeIcon.setImageDrawable(tintedDrawable);

        // Like button
        likeButton.setOnClickListener(view -> likeVideo(video, view));

        // Exclusive content
        if (video.isMembersOnly()) {
            // Members-only rows show the badge with a lock that reflects the current membership.
            // The lock is open when the first value of the membership status is true and closed
            // otherwise.
            this.exclusiveIcon.setVisibility(View.VISIBLE);
            this.exclusiveIcon.setOnClickListener(view -> onExclusiveClick(view));

            if ((boolean)MySeatApiClient.getInstance(context).getMembershipStatus().first) {
                this.lockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.new_unlocked));
            } else {
                this.lockIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.new_locked));
            }

        } else {
            this.exclusiveIcon.setVisibility(View.GONE);
        }

        // Also show a lock icon on the left side, when the layout has one
        if (exclusiveLeftButton != null) {
            // The left button follows the same members-only rule as the badge, and tapping it also
            // only requests a refresh.
            if (video.isMembersOnly()) {
                exclusiveLeftButton.setVisibility(View.VISIBLE);
                exclusiveLeftButton.setOnClickListener(view -> onExclusiveLeftClick(view));

            } else {
                exclusiveLeftButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers to open the login screen. Cancel has no listener, so it only closes the dialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.login))
        .setMessage(context.getResources().getString(R.string.login_message))
        .setPositiveButton(context.getResources().getString(R.string.login), (dialog, which) -> onLoginClicked(dialog, which))
        .setNegativeButton(context.getResources().getString(R.string.cancel), null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts the login/signup screen with requestCode 1 as an intent extra. Plain startActivity
     * returns no result, so only that screen reads the value.
     */
    private void onLoginClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        context.startActivity(intent);
    }

    /**
     * Starts rotating the comments shown under the video. Example situation: There are 5 comments,
     * and it shows comment1 and comment2. After 2 seconds it will start showing comment2 and
     * comment3. Next, comment3 and comment4, etc. After comment5 and comment1, it will start again.
     */
    private void startCommentRotation(Video video) {
        // The handler is created when no rotation is running. Each call replaces the rotator so
        // it uses the Video given here.
        if (!rotating) {
            // A Handler built with no looper argument binds to the calling thread's looper, which
            // that thread must have.
            handler = new Handler();
            rotating = true;
        } else {
            // The pending step of the running rotation is removed, so only the new rotator stays
            // scheduled.
            handler.removeCallbacks(rotateRunnable);
        }
        rotateRunnable = new CommentRotator(video);
        // The first step is posted at once, so the first comment appears without a two-second
        // wait.
        handler.post(rotateRunnable);
    }

    /**
     * Each run performs one rotation step. It writes the next comment into the slot that is due,
     * slides that slot in while fading the other out, flips the slot choice, and reschedules
     * itself.
     */
    private class CommentRotator implements Runnable {
        /**
         * Starts at -1 so that the first step's pre-increment lands on index 0.
         */
        private int commentIndex;
        private Video commentVideo;
        /**
         * True when slot 2 receives the next comment; it flips after every step.
         */
        private boolean showFirst = true;

        CommentRotator(Video video) {
            this.commentVideo = video;
            this.commentIndex = -1;
        }

        @Override
        public void run() {
            // Returns without rescheduling once detach has cleared the flag.
            if (!rotating) return;

            // The pre-increment followed by the modulo wraps the index around. With 3 comments the
            // indices go 0, 1, 2, 0: slot 2 gets 0, slot 1 gets 1, slot 2 gets 2, and slot 1 gets
            // 0.
            commentIndex = ++commentIndex % commentVideo.getComments().size();
            if (showFirst) {
                // The check mark is hidden first and shown again only for a member's comment, so a
                // reused slot never keeps the mark from an earlier comment.
                commentCheck2.setVisibility(View.GONE);
                if (commentVideo.getComments().get(commentIndex).getUser().isMember()) {
                    commentCheck2.setVisibility(View.VISIBLE);
                    // The extra tint is applied only when GameConfig reports exactly this version
                    // code.
                    if (GameConfig.getVersionCode(context) == 610L) {
                        DrawableTinter.tintImageView(context, commentCheck2, R.color.theme_secondary);
                    }
                }
                commentUsername2.setText(commentVideo.getComments().get(commentIndex).getUser().getName());
                commentText2.setText(commentVideo.getComments().get(commentIndex).getMessage());

                // The slot moves from one parent height above its place down into place over 500
                // ms while it fades in. The set applies one ease-in-out curve to both animations.
                TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                                                                      TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(500);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(500);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(animation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setDuration(500);
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        // Visibility is set here and again just before the animation starts, so
                        // the slot is shown from its first frame.
                        commentContainer2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {}
                });

                AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
                alphaAnimation2.setDuration(500);
                alphaAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
                alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation arg0) {}

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // The outgoing slot is hidden only after its fade ends, so both slots are
                        // on screen for 500 ms.
                        commentContainer1.setVisibility(View.GONE);
                    }
                });

                commentContainer2.setVisibility(View.VISIBLE);
                commentContainer2.startAnimation(animationSet);
                // Both animations start together: the incoming slot slides in while the outgoing
                // slot fades out.
                commentContainer1.startAnimation(alphaAnimation2);
            } else {
                // Same as the branch above with the slots swapped: slot 1 receives the comment and
                // slot 2 fades out.
                commentCheck1.setVisibility(View.GONE);
                if (commentVideo.getComments().get(commentIndex).getUser().isMember()) {
                    commentCheck1.setVisibility(View.VISIBLE);
                    if (GameConfig.getVersionCode(context) == 610L) {
                        DrawableTinter.tintImageView(context, commentCheck1, R.color.theme_secondary);
                    }
                }
                commentUsername1.setText(commentVideo.getComments().get(commentIndex).getUser().getName());
                commentText1.setText(commentVideo.getComments().get(commentIndex).getMessage());

                TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                                                                      TranslateAnimation.RELATIVE_TO_PARENT, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0);
                animation.setDuration(500);

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(500);

                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(animation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setDuration(500);
                animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
                animationSet.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {
                        commentContainer1.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {}
                });

                AlphaAnimation alphaAnimation2 = new AlphaAnimation(1, 0);
                alphaAnimation2.setDuration(500);
                alphaAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
                alphaAnimation2.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation arg0) {}

                    @Override
                    public void onAnimationRepeat(Animation arg0) {}

                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        commentContainer2.setVisibility(View.GONE);
                    }
                });

                commentContainer1.setVisibility(View.VISIBLE);
                commentContainer1.startAnimation(animationSet);
                commentContainer2.startAnimation(alphaAnimation2);
            }

            // Flipping here makes the next step use the other slot.
            showFirst = !showFirst;

            // Removing before posting keeps at most one step pending, and the next step runs 2000
            // ms later.
            handler.removeCallbacks(rotateRunnable);
            handler.postDelayed(rotateRunnable, 2000);
        }
    }

    @Override
    public void bind(TimelineItem item) {
        // this.item must be set before bindVideo, because the time text and the extras passed
        // to the details screen read it.
        this.item = item;
        bindVideo(item.getVideo());
    }

    /**
     * Returns true for a logged-in user. Otherwise it shows the login dialog and returns false. A
     * user counts as logged out when the session is "nobody" or the user id is 0.
     */
    private boolean canLike() {
        // Check if the user is logged in before allowing a like
        if (MySeatApiClient.getInstance(context).getSession().equals("nobody") || MySeatApiClient.getInstance(context).getUserId() == 0) {
            // User not logged in, don't allow to like
            showLoginDialog();
            return false;
        }

        return true;
    }

    /**
     * Blocks a non-member from opening a members-only video: it asks the listener to refresh and
     * returns true so the caller stops. Free videos and members pass.
     */
    private boolean checkMembersOnly() {
        if (video.isMembersOnly() && !(boolean)MySeatApiClient.getInstance(context).getMembershipStatus().first) {
            if (clickListener != null) clickListener.onRefresh();
            return true;
        }

        return false;
    }

    /**
     * Opens the details screen with the video and the timeline item as parcelable extras, scaling
     * up from the row's bounds.
     */
    private void openVideo(final Video video, View view) {
        if (checkMembersOnly()) return;

        Intent intent = new Intent(context, MeredithVideoDetailsActivity.class);
        intent.putExtra("video", (Parcelable) video);
        intent.putExtra("timeline_item", (Parcelable) this.item);
        // The source rectangle of the animation is the row's position in its parent and its size.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(itemView,
                                                                itemView.getLeft(),
                                                                itemView.getTop(),
                                                                itemView.getWidth(),
                                                                itemView.getHeight());
        context.startActivity(intent, options.toBundle());
    }

    /**
     * Same as openVideo, plus the autoplay flag for the details screen.
     */
    private void openVideoAutoplay(final Video video, View view) {
        if (checkMembersOnly()) return;

        Intent intent = new Intent(context, MeredithVideoDetailsActivity.class);
        intent.putExtra("video", (Parcelable) video);
        intent.putExtra("timeline_item", (Parcelable) this.item);
        intent.putExtra("autoplay", true);
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(itemView,
                                                                itemView.getLeft(),
                                                                itemView.getTop(),
                                                                itemView.getWidth(),
                                                                itemView.getHeight());
        context.startActivity(intent, options.toBundle());
    }

    /**
     * Opens the same screen with focus_comment set; it is reached from the comments button, and
     * the members-only check applies here too.
     */
    private void openVideoComments(final Video video, View view) {
        if (checkMembersOnly()) return;

        Intent intent = new Intent(context, MeredithVideoDetailsActivity.class);
        intent.putExtra("video", (Parcelable) video);
        intent.putExtra("focus_comment", true);
        intent.putExtra("timeline_item", (Parcelable) this.item);

        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(itemView,
                                                                itemView.getLeft(),
                                                                itemView.getTop(),
                                                                itemView.getWidth(),
                                                                itemView.getHeight());
        context.startActivity(intent, options.toBundle());
    }
}
