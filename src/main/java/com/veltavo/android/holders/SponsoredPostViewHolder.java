/*
 * Renders one sponsored post from the timeline in one of two layouts, chosen each time by whether
 * GameConfig reports the "dark" platform. The constructors look up the views both layouts share,
 * and initViews then finds the layout-specific views and registers an attach listener. bind takes
 * the SponsoredPost out of a TimelineItem and fills in the picture, message, call-to-action,
 * likes, comments and members-only badge, attaching click handlers that open the details screen,
 * the image viewer, a share chooser, a like toggle or the track player. In the dark layout with
 * comments, a Handler-driven CommentRotator cycles comments through two containers;
 * startCommentRotation, the attach listener and the rotator coordinate through the handler,
 * commentRotator and commentsRotating fields.
 */
package com.veltavo.android.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.Track;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.promotions.SponsoredPostDetailsActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.deanwild.flowtextview.FlowTextView;

/**
 * The platform is read from GameConfig on each call rather than cached, so every method checks it
 * again before touching layout-specific fields that stay null in the other layout.
 */
public class SponsoredPostViewHolder extends TimelineItemViewHolder {

    private static final String TAG = "SponsoredPostViewHolder";
    private Context context;
    private LayoutInflater inflater;
    /**
     * Passed to both LikeToggleTask and CommentsBuilder, so like and comment updates report
     * through the same listener.
     */
    private ResultListener imageLoader;
    /**
     * Picasso keeps only a weak reference to a Target, so holding it in a field keeps the
     * anonymous target reachable until its bitmap arrives.
     */
    private Target picassoTarget;
    /**
     * Fixed for the life of the holder; bind uses it to choose between the compact card behaviour
     * and the full comment list with editor.
     */
    private boolean detailView = false;
    private ImageView avatarView;
    private TextView newsName;
    /**
     * Found only in the non-dark layout; it stays null when the platform is "dark", where
     * darkMessageText takes the same view id.
     */
    private FlowTextView sponsoredMessage;
    private Button sponsoredAction;
    private TextView timeView;
    private ImageView userImage;
    private TextView commentCountView;
    private TextView commentLabel;
    private ViewGroup commentWrapper;
    private TextView commentUsername1;
    private TextView commentUsername2;
    private TextView commentText1;
    private TextView commentText2;
    private ImageView commentCheck1;
    private ImageView commentCheck2;
    private View commentContainer1;
    private View commentContainer2;
    /**
     * Dark-layout counterpart of sponsoredAction, looked up by the same view id but held as a
     * ViewGroup holding two text lines.
     */
    private ViewGroup actionContainer;
    private TextView actionTextTop;
    private TextView actionTextBottom;
    private TextView likeLabel;
    private TextView topStripeText;
    private View dropShadow;
    private RoundedLinearLayout roundedContainer;
    private ViewGroup commentsView;
    private ImageView likeIcon;
    /**
     * Dark-layout message view; showLoadingText and bind write into it only when the platform is
     * "dark".
     */
    private TextView darkMessageText;

    /**
     * Copied from the post on each bind that has a like button; it only chooses the like icon and
     * tint and is not flipped on tap.
     */
    private boolean liked = false;
    private TextView likeCountView;
    /**
     * Target size for picking the best image variant and, in the dark layout, the width from which
     * the fixed image height is derived.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * One constructor sets game and status, the other sets event; the unused ones stay null.
     */
    private Game game;
    private Status status;
    private Event event;
    /**
     * Kept so likePost can refuse to start a second toggle while the previous one is still
     * running.
     */
    private LikeToggleTask likeTask;
    private LinearLayout commentsList;
    private View commentsLayout;
    private Team team;
    /**
     * May be null; every use checks it before calling onRefresh.
     */
    private TimelineRefreshListener timelineCallbacks;
    private ViewGroup commentEditorContainer;
    private View postCommentButton;
    private EditText commentEditor;
    private ViewGroup likeButton;
    private ViewGroup commentsButton;
    private ViewGroup shareButton;
    /**
     * May be null, in which case tapping a .wav target does nothing.
     */
    private SpotifyPlayerFragment trackPlayer;
    /**
     * Non-null only in the dark layout or when the version code is 615 and the overlay is
     * inflated; bind skips the members-only badge when it is null.
     */
    private ViewGroup exclusiveIconContainer;
    private ImageView lockIcon;
    private RelativeLayout exclusiveLeftButton;
    /**
     * True while a rotation chain is scheduled; CommentRotator.run checks it each tick, so
     * clearing it ends the chain at the next tick.
     */
    private boolean commentsRotating = false;
    /**
     * Null until the first startCommentRotation, which keeps the attach listener from doing
     * anything for posts that never rotate comments.
     */
    private Handler handler;
    /**
     * The runnable currently posted on handler; removeCallbacks needs this same instance to cancel
     * it.
     */
    private Runnable commentRotator;

    /**
     * Constructor for posts shown alongside a game and status; it stores the collaborators, looks
     * up the views common to both layouts, then runs initViews.
     */
    public SponsoredPostViewHolder(Context context, View view,
                                   LayoutInflater inflater,
                                   Team team,
                                   Game game,
                                   Status status,
                                   int imageWidth,
                                   int imageHeight,
                                   boolean detailView,
                                   TimelineRefreshListener timelineRefreshListener,
                                   ResultListener imageLoader,
                                   SpotifyPlayerFragment trackPlayer) {
        super(view, 0);
        this.timelineCallbacks = timelineRefreshListener;
        this.imageLoader = imageLoader;
        this.inflater = inflater;
        this.context = context;
        this.team = team;
        this.game = game;
        this.status = status;
        this.detailView = detailView;
        this.trackPlayer = trackPlayer;
        // These ids are looked up regardless of platform; a view missing from the inflated layout
        // stays null, which is why likeButton and shareButton are null-checked later.
        avatarView = view.findViewById(R.id.avatar_user);
        newsName = view.findViewById(R.id.news_name);
        timeView = view.findViewById(butterknife.R.id.time);
        userImage = view.findViewById(R.id.user_img);
        commentCountView = view.findViewById(R.id.nb_comments);
        commentsList = view.findViewById(R.id.comments_list);
        commentsLayout = view.findViewById(R.id.comments_layout);
        commentWrapper = view.findViewById(R.id.comment_wrapper);
        commentEditorContainer = view.findViewById(R.id.comment_editor_container);
        postCommentButton = view.findViewById(R.id.post_comment_button);
        commentEditor = view.findViewById(R.id.comment_editor);
        likeButton = view.findViewById(R.id.like_button);
        commentsButton = view.findViewById(R.id.btn_comments);
        shareButton = view.findViewById(R.id.share_button);
        likeCountView = view.findViewById(R.id.nb_likes);

        // initViews reads context, inflater and the stored view, so it runs only after those
        // fields are assigned above.
        initViews();

        // The image size is stored after initViews because initViews does not use it; bind is the
        // first reader.
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Constructor for posts shown alongside an event; apart from storing event instead of game and
     * status it performs the same setup as the other constructor.
     */
    public SponsoredPostViewHolder(Context context, View view,
                                   LayoutInflater inflater,
                                   Team team,
                                   Event event,
                                   int imageWidth,
                                   int imageHeight,
                                   boolean detailView,
                                   TimelineRefreshListener timelineRefreshListener,
                                   ResultListener imageLoader,
                                   SpotifyPlayerFragment trackPlayer) {
        super(view, 0);
        this.timelineCallbacks = timelineRefreshListener;
        this.imageLoader = imageLoader;
        this.inflater = inflater;
        this.context = context;
        this.team = team;
        this.event = event;
        this.detailView = detailView;
        this.trackPlayer = trackPlayer;
        avatarView = view.findViewById(R.id.avatar_user);
        newsName = view.findViewById(R.id.news_name);
        timeView = view.findViewById(butterknife.R.id.time);
        userImage = view.findViewById(R.id.user_img);
        commentCountView = view.findViewById(R.id.nb_comments);
        commentsList = view.findViewById(R.id.comments_list);
        commentsLayout = view.findViewById(R.id.comments_layout);
        commentWrapper = view.findViewById(R.id.comment_wrapper);
        commentEditorContainer = view.findViewById(R.id.comment_editor_container);
        postCommentButton = view.findViewById(R.id.post_comment_button);
        commentEditor = view.findViewById(R.id.comment_editor);
        likeButton = view.findViewById(R.id.like_button);
        commentsButton = view.findViewById(R.id.btn_comments);
        shareButton = view.findViewById(R.id.share_button);
        likeCountView = view.findViewById(R.id.nb_likes);

        initViews();

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * Click handler for the members-only badge: it only asks the timeline to refresh, and does
     * nothing when no refresh listener was given.
     */
    private void onMembersIconClick(View view) {
        if(timelineCallbacks != null)
            timelineCallbacks.onRefresh();
    }

    /**
     * Requests a timeline refresh only when the membership status says the user is not a member;
     * for members the tap has no effect.
     */
    private void onUnlockClick(View view) {
        boolean inc = MySeatApiClient.getInstance(context).getMembershipStatus().first;
        if(!inc) {
            if(timelineCallbacks != null)
                timelineCallbacks.onRefresh();
        }
    }

    /**
     * Opens the full-screen image viewer for the chosen image variant, passing its source URL
     * under the "image_url" extra.
     */
    private void openImage(Image image, View view) {

        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("image_url", image.getSourceURL());
        context.startActivity(intent);

    }

    /**
     * Gate used before opening a post: a members-only post is blocked for non-members, and as a
     * side effect the timeline is asked to refresh; non-members-only posts always pass.
     */
    private boolean isMembersOnlyBlocked(SponsoredPost post) {
        if (post.isMembersOnly() && !MySeatApiClient.getInstance(context).getMembershipStatus().first) {
            if (timelineCallbacks != null) {
                timelineCallbacks.onRefresh();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the details screen without focusing the comment editor, but only if
     * isMembersOnlyBlocked lets the post through.
     */
    private void openPostIfAllowed(SponsoredPost post,
                                      TimelineItem timelineItem,
                                      View view) {
        if (!isMembersOnlyBlocked(post)) {
            Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
            // The casts select the Parcelable overload of putExtra, so the post, team and timeline
            // item travel as parcels.
            intent.putExtra("sponsored_post", (Parcelable) post);
            intent.putExtra("team", (Parcelable) team);
            intent.putExtra("focus_comment", false);
            intent.putExtra("timeline_item", (Parcelable) timelineItem);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the details screen without the members-only gate; bound to taps on the comment list in
     * the detail-view path.
     */
    private void openPostDetails(SponsoredPost post, TimelineItem timelineItem, View view) {

        Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
        intent.putExtra("sponsored_post", (Parcelable) post);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("focus_comment", false);
        intent.putExtra("timeline_item", (Parcelable) timelineItem);
        context.startActivity(intent);
    }

    /**
     * Same extras as openPostDetails except focus_comment is true, so the details screen starts on
     * the comment editor; no members-only gate.
     */
    private void openPostComments(SponsoredPost post, TimelineItem timelineItem, View view) {

        Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
        intent.putExtra("sponsored_post", (Parcelable) post);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("focus_comment", true); // Focus the comment editor.
        intent.putExtra("timeline_item", (Parcelable) timelineItem);
        context.startActivity(intent);
    }

    /**
     * Bound to taps on the message text in the detail-view path; it sends the same extras as
     * openPostDetails.
     */
    private void openPostDetailsFromLink(SponsoredPost post, TimelineItem timelineItem, View view) {

        Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
        intent.putExtra("sponsored_post", (Parcelable) post);
        intent.putExtra("team", (Parcelable) team);
        intent.putExtra("focus_comment", false);
        intent.putExtra("timeline_item", (Parcelable) timelineItem);
        context.startActivity(intent);
    }

    /**
     * Makes the inline editor focusable before requesting focus, since requestFocus fails on a
     * view that cannot take focus, and then forces the soft keyboard open.
     */
    private void focusCommentEditor(View view) {
        commentEditor.setCursorVisible(true);
        commentEditor.setFocusable(true);
        commentEditor.setFocusableInTouchMode(true);
        commentEditor.requestFocus();
        // toggleSoftInputFromWindow with SHOW_FORCED shows the keyboard even when the focus change
        // alone would not.
        InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Sends the inline editor's text as a new comment through the shared CommentsBuilder.
     */
    private void sendComment(CommentsBuilder commentsBuilder,
                             SponsoredPost post,
                             View view) {
        String message = commentEditor.getText().toString().trim();
        // The editor is cleared before the comment is handed off, so the text is gone from the
        // field even if adding it fails; a whitespace-only entry is passed on as an empty string.
        commentEditor.setText("");
        commentsBuilder.addSponsoredPostComment(post, message);
    }

    /**
     * Gated variant of openPostComments used by the dark layout's comments button.
     */
    private void openCommentsIfAllowed(SponsoredPost post,
                                       TimelineItem timelineItem,
                                       View view) {
        if (!isMembersOnlyBlocked(post)) {
            Intent intent = new Intent(context, SponsoredPostDetailsActivity.class);
            intent.putExtra("sponsored_post", (Parcelable) post);
            intent.putExtra("team", (Parcelable) team);
            intent.putExtra("focus_comment", true); // Focus the comment editor.
            intent.putExtra("timeline_item", (Parcelable) timelineItem);
            context.startActivity(intent);
        }
    }

    /**
     * Toggles the like through a background LikeToggleTask, at most one at a time.
     */
    private void likePost(SponsoredPost post,
                          View view) {
        // A new task starts only when none exists, the last was cancelled, or it has finished;
        // taps while a toggle is pending or running are ignored.
        if ((likeTask == null ||
                likeTask.isCancelled() ||
                likeTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // Checking login here shows the login dialog instead of starting the task when there
            // is no session.
            if (isLoggedIn()) {
                likeTask = new LikeToggleTask(context, post, imageLoader);
                likeTask.execute();
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent carrying the post message as plain text.
     */
    private void sharePost(SponsoredPost post,
                           View view) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, post.getMessage());
        sharingIntent.setType("text/plain");
        if (post.getPicture() != null) {
            sharingIntent.setType("*/*");
            sharingIntent.putExtra(Intent.EXTRA_STREAM,
                    post.getPicture().getLargestImage().getSourceURL());
        }
        context.startActivity(sharingIntent);
    }

    /**
     * Plays the post's target through the track player by wrapping it in a Track whose title-like
     * fields are the app title and the post message; all other fields are zero, false, null or
     * empty.
     */
    private void playTrack(SponsoredPost post, View view) {
        if (trackPlayer != null) {
            Track track = new Track(
                    0L,
                    null,
                    null,
                    0,
                    0,
                    false,
                    0L,
                    context.getResources().getString(R.string.app_title),
                    post.getMessage(),
                    post.getTarget(),
                    null,
                    false,
                    false,
                    null,
                    0,
                    "");
            // Runs only when a track player was supplied; without one the action tap is silent.
            trackPlayer.playWavTrack(track);
        }
    }

    /**
     * Positive-button callback of the login dialog; requestCode 1 is sent as an ordinary extra and
     * the activity is started with startActivity, so no result comes back here.
     */
    private void startLogin(DialogInterface dialog, int which) {
        Intent i = new Intent(context, LoginSignupActivity.class);
        i.putExtra("requestCode", 1);
        context.startActivity(i);
    }

    /**
     * Wires a call-to-action view to the post target, or hides it when there is no target.
     */
    private void bindActionTarget(SponsoredPost post, View actionView) {
        // Get the target, and set it up
        if (post.getTarget() != null && !post.getTarget().isEmpty()) {
            if (post.getTarget().endsWith(".wav") &&
                    (post.getTarget().startsWith("http://") ||
                            post.getTarget().startsWith("https://"))) {
                actionView.setOnClickListener((v) -> playTrack(post, v));
            } else {
                // The click goes through PostClickListener so the members-only gate and the tap
                // analytics event run before the target opens.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getTarget()));
                actionView.setOnClickListener(new PostClickListener(context, intent, post));
            }
        } else {
            // bind only calls this method when the target is non-empty, so from bind this branch
            // does not run.
            actionView.setVisibility(View.GONE);
        }

        // Hide the share button
        if (shareButton != null) {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Offers login when an action needs a session; the negative button has no listener, so it only
     * closes the dialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.login))
                .setMessage(context.getResources().getString(R.string.login_message))
                .setPositiveButton(context.getResources().getString(R.string.login),
                        (dialog, id) -> startLogin(dialog, id))
                .setNegativeButton(context.getResources().getString(R.string.cancel),
                        null);

        builder.create().show();
    }

    /**
     * Treats the user as logged in only when the session is not "nobody" and the user id is
     * non-zero; otherwise it shows the login dialog as a side effect and returns false.
     */
    private boolean isLoggedIn() {
        String session = MySeatApiClient.getInstance(context).getSession();

        // Both checks must pass, so a real session with user id 0 still counts as logged out.
        if (!session.equals("nobody") && MySeatApiClient.getInstance(context).getUserId() != 0) {
            return true;
        } else {
            showLoginDialog();
            return false;
        }
    }

    /**
     * Looks up the views specific to the current platform's layout, applies one-time tinting and
     * corner radii, and registers the attach listener that pauses and resumes comment rotation.
     */
    private void initViews() {

        if (GameConfig.getPlatform(context).equals("dark")) {

            darkMessageText = view.findViewById(R.id.sponsored_message);

            roundedContainer = view.findViewById(R.id.rounded_container);
            if(GameConfig.getPlatform(context).equals("dark")) {
                // Version code 597 gets larger corner radii (50, 50, 150, 150) than every other
                // version (15, 15, 75, 75).
                if(GameConfig.getVersionCode(context) == 597) {
                    roundedContainer.setCornerRadii(50, 50, 150, 150);
                } else {
                    roundedContainer.setCornerRadii(15, 15, 75, 75);
                }
            }
            actionContainer = view.findViewById(R.id.sponsored_action);
            actionTextTop = view.findViewById(R.id.action_text_top);
            actionTextBottom = view.findViewById(R.id.action_text_bottom);
            likeLabel = view.findViewById(R.id.like_label);
            topStripeText = view.findViewById(R.id.top_stripe_text);
            dropShadow = view.findViewById(R.id.drop_shadow);
            commentsView = view.findViewById(R.id.comments_view);
            likeIcon = view.findViewById(R.id.like_icon);
            exclusiveIconContainer = view.findViewById(R.id.icon_exclusive);
            lockIcon = view.findViewById(R.id.img_locked_unlocked);
            exclusiveLeftButton = view.findViewById(R.id.btn_exclusive_left);
            commentLabel = view.findViewById(R.id.comment_label);
            commentUsername1 = view.findViewById(R.id.comment_username_1);
            commentUsername2 = view.findViewById(R.id.comment_username_2);
            commentText1 = view.findViewById(R.id.comment_text_1);
            commentText2 = view.findViewById(R.id.comment_text_2);
            commentContainer1 = view.findViewById(R.id.comment_container_1);
            commentContainer2 = view.findViewById(R.id.comment_container_2);
            commentCheck1 = view.findViewById(R.id.comment_check1);
            commentCheck2 = view.findViewById(R.id.comment_check2);

            ImageView socialIcon = view.findViewById(R.id.social_icon);
            DrawableTinter.tintImageView(context, socialIcon, R.color.top_left_video);


            // Each background is fetched, tinted and set back so the view picks up the tinted
            // drawable.
            Drawable excl_bg = exclusiveIconContainer.getBackground();
            DrawableTinter.tint(excl_bg, context.getResources().
                    getColor(R.color.excl_icon_bg));
            exclusiveIconContainer.setBackground(excl_bg);

            Drawable excl_ll_bg = exclusiveLeftButton.getBackground();
            DrawableTinter.tint(excl_ll_bg, context.getResources().
                    getColor(R.color.excl_icon_bg));
            exclusiveLeftButton.setBackground(excl_ll_bg);

            ImageView plIcon = view.findViewById(R.id.icon_left);
            DrawableTinter.tintImageView(context, plIcon, R.color.excl_padlock);
            DrawableTinter.tintImageView(context, lockIcon, R.color.excl_padlock);
        } else {
            sponsoredAction = view.findViewById(R.id.sponsored_action);
            sponsoredMessage = view.findViewById(R.id.sponsored_message);
        }

        // For version code 615 the exclusive overlay is inflated into the image container on every
        // platform, and attached immediately because the third argument is true.
        if (GameConfig.getVersionCode(context) == 615) {
            inflater.inflate(R.layout.exclusive_overlay, (ViewGroup) view.findViewById(R.id.image_container), true);
            // These lookups must follow the inflation so they find the overlay's views; in the
            // dark layout they replace the references found above.
            exclusiveIconContainer = view.findViewById(R.id.icon_exclusive);
            lockIcon = view.findViewById(R.id.img_locked_unlocked);
            exclusiveLeftButton = view.findViewById(R.id.btn_exclusive_left);
        }

        // Turning outline clipping off lets content drawn outside the card's rounded outline stay
        // visible.
        CardView cardLayout = view.findViewById(R.id.card);
        if (cardLayout != null) {
            cardLayout.setClipToOutline(false);
        }

        // The rotation chain is tied to the window: it stops when the view is detached and
        // restarts when the view is attached again.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Resumes only a rotation that was set up before and is not already running, so
                // reattaching never posts a second chain.
                if (handler != null && commentRotator != null && !commentsRotating) {
                    commentsRotating = true;
                    handler.post(commentRotator);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing pending callbacks and clearing the flag together stop the chain; a tick
                // already running sees the cleared flag and does not reschedule.
                if (handler != null) {
                    handler.removeCallbacks(commentRotator);
                }
                commentsRotating = false;
            }
        });

    }

    /**
     * Fills the holder from one timeline item; every branch is chosen again per bind by platform,
     * detailView and the post's own flags.
     */
    @Override
    public void bind(TimelineItem timelineItem) {
        SponsoredPost post = timelineItem.getSponsored();
        // A timeline item without a sponsored post is logged and skipped, leaving the views
        // showing whatever the previous bind set.
        if (post == null) {
            Log.e(TAG, "Sponsored Posts item is NULL!");
            return;
        }

        // Only version code 615 sizes and loads the author avatar, and only when the post has a
        // user with a picture.
        if(GameConfig.getVersionCode(context) == 615) {
            if (post.getUser() != null && post.getUser().getPicture() != null) {
                // The circle icon dimension is used for both width and height, and the best image
                // for that square size is requested.
                int d = (int) context.getResources().getDimension(R.dimen.circle_icon_size);
                avatarView.getLayoutParams().width = d;
                avatarView.getLayoutParams().height = d;
                LogoImageLoader.withUrl(context,
                                post.getUser().getPicture().getBestImage(d, d).getSourceURL())
                        .loadIntoSized(avatarView, R.color.theme_primary, 0);
            }
        }

        // Fill in the contents
        if(newsName != null) {
            newsName.setText(context.getResources().getString(R.string.sponsored_post_name));
        }

        Picture picture = post.getPicture();
        if (picture != null) {
            // The variant closest to the holder's target size is chosen once and reused by the
            // click handler that opens the image viewer.
            Image image = picture.getBestImage(imageWidth, imageHeight);
            if(GameConfig.getPlatform(context).equals("dark")) {

                // Integer math multiplies before dividing to keep precision: a width of 1080 gives
                // 1080*460/620 = 801; dividing first would give 460/620 = 0.
                int newHeight = imageWidth*460/620;

                // The loaded bitmap is drawn centred at the fixed size rather than resized by
                // Picasso; load failures and the placeholder are ignored, so a failed load leaves
                // the image view as it was.
                picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        DrawableTinter.setCenteredBitmap(bitmap, imageWidth, newHeight, userImage);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // The height is set before the load starts so the layout reserves the final space
                // while the bitmap downloads.
                userImage.getLayoutParams().height = newHeight;
                Picasso.get().load(image.getSourceURL()).into(picassoTarget);
            } else {
                // Keeps the image's own aspect ratio at the target width, for example 1080 wide
                // with a 1200x800 image gives 1080*800/1200 = 720, then crops to exactly that
                // size.
                int newHeight = imageWidth*image.getHeight()/image.getWidth();
                Picasso.get().load(image.getSourceURL())
                        .resize(imageWidth, newHeight).centerCrop().into(userImage);
            }
            userImage.setVisibility(View.VISIBLE);
            // In the detail-view path a tap on the picture opens the post (subject to the
            // members-only gate); otherwise it opens the image viewer.
            if (detailView) {
                userImage.setOnClickListener((v) -> openPostIfAllowed(post, timelineItem, v));
            } else {
                userImage.setOnClickListener((v) -> openImage(image, v));
            }
        } else {
            userImage.setVisibility(View.GONE);
        }

        if(!GameConfig.getPlatform(context).equals("dark")) {

            // 18sp converted to pixels for the current display density, the same value
            // showLoadingText applies.
            float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());

            // Newlines become <br /> before HTML parsing because HTML rendering would otherwise
            // collapse them into spaces.
            sponsoredMessage.setText(Html.fromHtml(post.getMessage().replace("\n", "<br />")));
            sponsoredMessage.setTextSize(d);
            if (post.getTarget() != null && !post.getTarget().isEmpty()) {
                sponsoredAction.setText(post.getTargetText());
                bindActionTarget(post, sponsoredAction);
                sponsoredAction.setVisibility(View.VISIBLE);
            } else {
                sponsoredAction.setVisibility(View.GONE);
            }

            likeCountView.setText(context.getResources().getQuantityString(
                    R.plurals.nb_likes, post.getLikeCount(), post.getLikeCount()));
            timeView.setText(DateUtils.formatRelativeTime(post.getDatetime(), context));

        } else {

            darkMessageText.setText(post.getMessage());

            if (post.getTarget() != null && !post.getTarget().isEmpty()) {
                String targetText = post.getTargetText();
                // The target text is split on single spaces into two lines: "Shop Now Today" shows
                // "Shop" on top and "Now" below, and any later words are not shown.
                List<String> words = new ArrayList(Arrays.asList(targetText.split(" ")));
                actionTextTop.setText(words.get(0));
                // With a single word the bottom line is not set here and keeps its earlier text.
                if(words.size() > 1)
                    actionTextBottom.setText(words.get(1));
                bindActionTarget(post, actionContainer);
                actionContainer.setVisibility(View.VISIBLE);

            } else {
                actionContainer.setVisibility(View.GONE);
            }

            likeCountView.setText(StringUtils.formatInt(post.getLikeCount()));
            commentCountView.setText(StringUtils.formatInt(post.getCommentCount()));
            // The plural form is chosen by the comment count but, unlike the like count above, the
            // string takes no number argument.
            commentLabel.setText(context.getResources().getQuantityString(
                    R.plurals.nb_comments_no_num,
                    post.getCommentCount()).toUpperCase());

            timeView.setText(DateUtils.formatRelativeTime(post.getDatetime(), context));
            // The stripe text and its shadow are raised above siblings, presumably so they draw
            // over the picture, which is laid out in the same parent.
            topStripeText.bringToFront();
            dropShadow.bringToFront();
            topStripeText.setLetterSpacing(0.2f);

            // The three typefaces are loaded from assets on each bind of a dark-layout post.
            Typeface type = Typeface.createFromAsset(context.getAssets(),
                    "fonts/futurabt-book-opentype.otf");
            darkMessageText.setTypeface(type);

            Typeface lightType = Typeface.createFromAsset(context.getAssets(),
                    "fonts/futurabt-light-opentype.otf");
            Typeface boldType = Typeface.createFromAsset(context.getAssets(),
                    "fonts/futurabt-bold-opentype.otf");

            timeView.setTypeface(lightType);
            likeCountView.setTypeface(boldType);
            likeLabel.setTypeface(lightType);
            topStripeText.setTypeface(type);

        }

        if(!GameConfig.getPlatform(context).equals("dark")) {
            // The builder created here is captured by the post-comment lambda below, so new
            // comments go through the same builder that rendered the list.
            if (post.getCommentsEnabled()) {

                CommentsBuilder commentsBuilder = new CommentsBuilder(context,
                        inflater,
                        commentsList,
                        commentCountView,
                        commentWrapper,
                        imageLoader);

                commentsLayout.setVisibility(View.VISIBLE);

                // With detailView set, only the latest comment is shown and taps on the list,
                // comments button or message open the details screen.
                if (detailView) {
                    commentsBuilder.renderLatestComment(post, timelineItem);

                    commentsList.setClickable(true);
                    commentsList.setOnClickListener((v) -> {
                        openPostDetails(post, timelineItem, v);
                    });
                    commentsButton.setOnClickListener((v) -> {
                        openPostComments(post, timelineItem, v);
                    });
                    sponsoredMessage.setOnClickListener((v) -> {
                        openPostDetailsFromLink(post, timelineItem, v);
                    });
                } else {
                    // Without detailView, the full list is rendered together with the inline
                    // editor and the comments button focuses that editor.
                    commentsBuilder.renderComments(post, timelineItem);

                    commentsButton.setVisibility(View.VISIBLE);
                    commentsButton.setOnClickListener((v) -> {
                        focusCommentEditor(v);
                    });

                    commentEditorContainer.setVisibility(View.VISIBLE);
                    // The send button reads the editor text at click time, so it always sends what
                    // is typed when tapped.
                    postCommentButton.setOnClickListener((v) -> {
                        sendComment(commentsBuilder, post, v);
                    });

                    // The message has no tap action in this path.
                    sponsoredMessage.setOnClickListener(null);
                }
            } else {
                commentsLayout.setVisibility(View.GONE);
            }
        } else {
            if (post.getCommentsEnabled()) {

                // Only detail-view holders show rotating comments; in the other case every comment
                // view and the comments button are hidden.
                if(detailView) {
                    commentsButton.setOnClickListener((v) -> {
                        openCommentsIfAllowed(post, timelineItem, v);
                    });

                    // Rotation starts only with at least one comment, which keeps CommentRotator's
                    // modulo by the list size from dividing by zero.
                    if (post.getComments().size() > 0) {
                        commentsView.setVisibility(View.VISIBLE);
                        startCommentRotation(post);
                    } else {
                        commentsView.setVisibility(View.GONE);
                    }
                } else {
                    // Both containers are hidden explicitly because a recycled holder may still
                    // show containers from an earlier rotation.
                    commentsView.setVisibility(View.GONE);
                    commentsButton.setVisibility(View.GONE);
                    commentContainer1.setVisibility(View.GONE);
                    commentContainer2.setVisibility(View.GONE);
                }

            } else {
                commentsView.setVisibility(View.GONE);
                commentsButton.setVisibility(View.GONE);
                commentContainer1.setVisibility(View.GONE);
                commentContainer2.setVisibility(View.GONE);
            }
        }
        if (likeButton != null) {
            // The liked flag is refreshed only when the layout has a like button.
            liked = post.isHasLiked();
            if(GameConfig.getPlatform(context).equals("dark")) {
                likeCountView.setText(StringUtils.formatInt(post.getLikeCount()));
                // "LIKE" is used only for a count of exactly one; zero and larger counts give
                // "LIKES".
                String likeText = post.getLikeCount() == 1 ? "LIKE" : "LIKE" + "S";
                likeLabel.setText(likeText);
                // Filled heart when liked, empty heart otherwise; both are then tinted with the
                // same highlight colour.
                if(liked) {
                    likeIcon.setImageDrawable(context.getResources().
                            getDrawable(R.drawable.social_heart));
                } else {
                    likeIcon.setImageDrawable(context.getResources().
                            getDrawable(R.drawable.social_heart_empty));

                }

                // The current drawable is read back so the tint is applied to whichever heart was
                // just set.
                Drawable drawable = likeIcon.getDrawable();
                drawable = DrawableTinter.tint(drawable, context.getResources().
                        getColor(R.color.like_highlight));
                likeIcon.setImageDrawable(drawable);
            } else {
                ImageView photo = likeButton.findViewById(R.id.like_button_photo);
                Drawable drawable = photo.getDrawable();
                TextView textView = likeButton.findViewById(R.id.like_button_text);
                if (textView == null) {
                    // cheating, borrow the nb likes view
                    textView = likeCountView;
                }
                // Liked posts tint the icon and text with the highlight colour, others with
                // charcoal, so a recycled holder always gets one of the two colours.
                if (liked) {
                    drawable = DrawableTinter.tint(drawable, context.getResources().getColor(R.color.like_highlight_v3));
                    textView.setTextColor(context.getResources().getColor(R.color.like_highlight_v3));
                } else {
                    drawable = DrawableTinter.tint(drawable, context.getResources().getColor(R.color.charcoal));
                    textView.setTextColor(context.getResources().getColor(R.color.charcoal));
                }
                photo.setImageDrawable(drawable);
            }
            // The listener captures this bind's post, so the like always goes to the post
            // currently shown.
            likeButton.setOnClickListener((v) -> {
                likePost(post, v);
            });
        }
        if (shareButton != null) {
            shareButton.setOnClickListener((v) -> {
                sharePost(post, v);
            });
        }

        // The badge is set up only when a badge view was found, that is in the dark layout or with
        // the version 615 overlay.
        if(exclusiveIconContainer != null) {
            if(post.isMembersOnly()) {
                exclusiveIconContainer.setVisibility(View.VISIBLE);
                exclusiveIconContainer.bringToFront();
                exclusiveIconContainer.setOnClickListener((v)-> {
                    onMembersIconClick(v);
                });

                // The left unlock button exists only in those same layouts and may still be
                // missing, hence its own null check.
                if(exclusiveLeftButton != null) {
                    exclusiveLeftButton.setOnClickListener((v)-> {
                        onUnlockClick(v);
                    });
                    exclusiveLeftButton.setVisibility(View.VISIBLE);
                    exclusiveLeftButton.bringToFront();
                }

                // Membership is read once per bind, so the lock icon shows the status at the time
                // of the last bind.
                boolean inc = MySeatApiClient.getInstance(context).getMembershipStatus().first;

                if(inc) {
                    lockIcon.setImageDrawable(context.getResources().
                            getDrawable(R.drawable.ic_lock_open_24dp));
                } else {
                    lockIcon.setImageDrawable(context.getResources().
                            getDrawable(R.drawable.ic_lock_24dp));
                }
            } else {
                exclusiveIconContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Call-to-action listener for non-.wav targets; as an inner class it can reach the holder's
     * members-only gate.
     */
    private class PostClickListener implements View.OnClickListener {
        private Context context;
        private Intent intent;
        private SponsoredPost post;

        public PostClickListener(Context context, Intent intent, SponsoredPost post) {
            this.context = context;
            this.intent = intent;
            this.post = post;
        }

        @Override
        public void onClick(View v) {
            // A blocked tap neither logs the analytics event nor opens the target.
            if (!isMembersOnlyBlocked(post)) {
                // The post's tap event id is logged before the activity starts.
                Analytics.tracker.logEvent(post.getEventIdTap());
                context.startActivity(intent);
            }
        }
    }

    /**
     * Puts the loading string into whichever message view the current platform uses; the non-dark
     * path also reapplies the 18sp size.
     */
    public void showLoadingText() {

        if (GameConfig.getPlatform(context).equals("dark")) {
            darkMessageText.setText(context.getResources().
                    getString(R.string.loading));
        } else {

            sponsoredMessage.setText(context.getResources().
                    getString(R.string.loading));
            float d = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics());
            sponsoredMessage.setTextSize(d);
        }
    }

    public void startCommentRotation(SponsoredPost post) {

        // Rebinding the same holder removes any running chain first, so only one handler chain
        // runs and it always rotates the post of the latest bind.
        if(commentsRotating) {
            handler.removeCallbacks(commentRotator);
        }
        // A new Handler with no arguments binds to the calling thread's Looper, so rotation ticks
        // run on the thread that called this method.
        handler = new Handler();
        // A fresh rotator starts at index -1, so each new rotation begins with the first comment.
        commentRotator = new CommentRotator(post);
        commentsRotating = true;
        // Posting without delay runs the first tick right away; later ticks follow every two
        // seconds.
        handler.post(commentRotator);
    }

    // Alternates between the two comment containers, sliding the next comment in every two seconds
    private class CommentRotator implements Runnable {

        /**
         * The post whose comment list is cycled; the list size is read on each tick.
         */
        private SponsoredPost post;
        /**
         * True means the next comment goes into container 2 while container 1 fades out; each tick
         * flips it.
         */
        private boolean forward = true;
        /**
         * Starts at -1 so the first increment lands on comment 0.
         */
        private int index = -1;

        public CommentRotator(SponsoredPost post) {
            this.post = post;
        }

        @Override
        public void run() {
            if(commentsRotating) {

                // Wraps around the list: with three comments the ticks show 0, 1, 2, 0, 1 and so
                // on.
                index++;
                index = index % post.getComments().size();

                // With two comments, tick one puts comment 0 into container 2, tick two puts
                // comment 1 into container 1, and tick three puts comment 0 into container 2
                // again.
                if (forward) {

                    // A verified author gets the check mark tinted with the verified colour; a
                    // member gets it shown without tint applied here; anyone else gets it hidden.
                    if(commentCheck2 != null) {
                        if(((Comment) post.getComments().get(index)).getUser().isVerified()) {
                            commentCheck2.setVisibility(View.VISIBLE);
                            DrawableTinter.tintImageView(context, commentCheck2, R.color.verified_check_mark);
                        } else {
                            if(((Comment) post.getComments().get(index)).getUser().isMember()) {
                                commentCheck2.setVisibility(View.VISIBLE);
                            } else {
                                commentCheck2.setVisibility(View.GONE);
                            }
                        }
                    }

                    commentUsername2.setText(((Comment) post.getComments().get(index)).getUser().getName());
                    commentText2.setText(((Comment) post.getComments().get(index)).getMessage());

                    // Moves vertically from one parent height above (-1 relative to parent) to the
                    // view's own position, with no horizontal movement.
                    TranslateAnimation slideup = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_SELF, 0);
                    slideup.setDuration(500);

                    AlphaAnimation fadein = new AlphaAnimation(0f, 1f);
                    fadein.setDuration(500);

                    // Passing true makes the set share its interpolator, and the set's 500 ms
                    // duration applies to both child animations.
                    AnimationSet as = new AnimationSet(true);
                    as.addAnimation(slideup);
                    as.addAnimation(fadein);
                    as.setDuration(500);
                    as.setInterpolator(new AccelerateDecelerateInterpolator());
                    // The incoming container is made visible again when the animation starts.
                    as.setAnimationListener(new Animation.AnimationListener() {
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

                    // The outgoing container fades out and is set to GONE only when the fade ends,
                    // so it stays in place during the transition.
                    AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
                    fadeout.setDuration(500);
                    fadeout.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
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

                    // Visibility is set before starting the animations so the incoming container
                    // is laid out before it slides in.
                    commentContainer2.setVisibility(View.VISIBLE);
                    commentContainer2.startAnimation(as);
                    // Both animations start in the same tick, so the new comment slides in while
                    // the old one fades out over the same 500 ms.
                    commentContainer1.startAnimation(fadeout);

                } else {

                    // Mirror of the forward branch: the comment goes into container 1 while
                    // container 2 fades out and is hidden.
                    if(commentCheck1 != null) {
                        if(((Comment) post.getComments().get(index)).getUser().isVerified()) {
                            commentCheck1.setVisibility(View.VISIBLE);
                            DrawableTinter.tintImageView(context, commentCheck1, R.color.verified_check_mark);
                        } else {
                            if(((Comment) post.getComments().get(index)).getUser().isMember()) {
                                commentCheck1.setVisibility(View.VISIBLE);
                            } else {
                                commentCheck1.setVisibility(View.GONE);
                            }
                        }
                    }

                    commentUsername1.setText(((Comment) post.getComments().get(index)).getUser().getName());
                    commentText1.setText(((Comment) post.getComments().get(index)).getMessage());

                    TranslateAnimation slideup = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_SELF, 0);
                    slideup.setDuration(500);

                    AlphaAnimation fadein = new AlphaAnimation(0f, 1f);
                    fadein.setDuration(500);

                    AnimationSet as = new AnimationSet(true);
                    as.addAnimation(slideup);
                    as.addAnimation(fadein);
                    as.setDuration(500);
                    as.setInterpolator(new AccelerateDecelerateInterpolator());
                    as.setAnimationListener(new Animation.AnimationListener() {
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

                    AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
                    fadeout.setDuration(500);
                    fadeout.setInterpolator(new AccelerateDecelerateInterpolator());
                    fadeout.setAnimationListener(new Animation.AnimationListener() {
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
                    commentContainer1.startAnimation(as);
                    commentContainer2.startAnimation(fadeout);

                }

                // Flipping after each tick makes the two containers take turns showing the
                // incoming comment.
                forward = !forward;

                // The next tick is scheduled two seconds after this one starts, leaving time for
                // the 500 ms animations to finish; it is posted only while commentsRotating is
                // still true.
                handler.postDelayed(commentRotator, 2000);
            }
        }
    }
}
