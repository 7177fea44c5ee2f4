/*
 * Binds one timeline memory (author, time, message, up to four pictures, likes, comments and
 * members-only markers) into a reused row view. Two layouts are served: the constructor and bind()
 * look up and fill different views depending on whether GameConfig reports the "dark" platform.
 * The constructor caches view references once, and bind() must run before any click handler,
 * because handlers read the memory, user and item fields it sets. Taps lead to the profile,
 * details, image or login screens, a LikeToggleTask, or a refresh request to the listener. On
 * "dark" detail rows a Handler loop rotates the comments through two containers until recycle()
 * ends it.
 */
package com.veltavo.android.holders;

import android.os.Parcelable;
import android.app.Activity;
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
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.memory.MemoryDetailsActivity;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Image;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.Status;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.CommentsBuilder;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineRefreshListener;
import com.veltavo.android.ui.GifView;
import com.veltavo.android.ui.LinkTextView;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ProfanityFilter;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.util.prefs.LogoImageLoader;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * Holder for memory rows; picture cells are built through the inherited bindImages(), which calls
 * back into createImageCell().
 */
public class MemoryCellHolder extends TimelineItemViewHolder {

    private static final String TAG = "MemoryCellHolder";
    /**
     * Receives onRefresh() when a non-member taps locked content or fails an access check; may be
     * null, and every use checks for that.
     */
    private TimelineRefreshListener listener;
    /**
     * Passed on to LikeToggleTask and CommentsBuilder so they can report their results.
     */
    private ResultListener actions;
    private ImageView avatarView;
    private TextView nameView;
    private TextView timeView;
    private LinkTextView messageView;
    private LinearLayout gridImages;
    private ViewGroup commentWrapper;
    private TextView commentCountView;
    private LinearLayout commentsList;
    /**
     * Memory and author of the last bind(); click handlers read these at tap time, not at bind
     * time.
     */
    private Memory memory;
    private User user;
    private ViewGroup commentEditorContainer;
    private View postCommentButton;
    private EditText commentEditor;
    private ViewGroup likeButton;
    private ViewGroup shareButton;
    private TextView likeCountView;
    private int avatarWidth;
    private int avatarHeight;
    private int imageWidth;
    private int imageHeight;
    private Context context;
    /**
     * Reset on every bind() because the holder is reused for other memories, then set from
     * memory.isHasLiked().
     */
    private boolean hasLiked = false;
    private LayoutInflater inflater;
    /**
     * Last like request started; kept so a second tap while it is still running does not start
     * another.
     */
    private LikeToggleTask likeTask;
    private ViewGroup commentsButton;
    private ViewGroup commentsView;
    private View timelineItem;
    /**
     * Refers to the GifView of the most recently created image cell only, so pauseGif() and
     * resumeGif() act on that cell.
     */
    private GifView gifView;
    private ViewGroup mediaContainer;
    private ViewGroup exclusiveIcon;
    private ViewGroup exclusiveIconNoMedia;
    private ImageView lockIcon;
    private ImageView lockIconNoMedia;
    private ViewGroup exclusiveButtonLeft;
    private ViewGroup exclusiveButtonLeftNoMedia;
    private ImageView verifiedCheck;
    private TextView messageText;
    private View noMediaContainer;
    private TextView noMediaMessageView;
    private TextView numCommentsView;
    private TextView commentLabelNoClick;
    private View commentsNoClickLabel;

    private ImageView likeIcon;
    private TextView commentLabel;
    private View commentContainer1;
    private ImageView commentCheck1;
    private TextView commentUsername1;
    private TextView commentText1;
    private View commentContainer2;
    private ImageView commentCheck2;
    private TextView commentUsername2;
    private TextView commentText2;
    /**
     * Carousel state: the handler and runnable are non-null only while a loop is scheduled, and
     * carouselRunning is checked on each tick so that clearing it ends the loop even if a post is
     * already queued.
     */
    private Handler carouselHandler;
    private Runnable carouselRunnable;
    private boolean carouselRunning = false;
    private boolean isDetail;
    private boolean isPreview;

    /**
     * Caches view references once per inflated row; the sizes are kept for picking image variants
     * later, and isPreview turns off the membership check in checkAccess().
     */
    public MemoryCellHolder(Context context, View rawView, int avatarWidth, int avatarHeight, final int imageWidth, final int imageHeight, boolean compact, boolean isDetail, LayoutInflater inflater, TimelineRefreshListener listener, ResultListener actions, boolean isPreview) {
        super(rawView, 0);
        this.listener = listener;
        this.actions = actions;
        view = rawView;
        timelineItem = view.findViewById(R.id.timeline_item);
        nameView = (TextView) view.findViewById(R.id.news_name);
        timeView = (TextView) view.findViewById(butterknife.R.id.time);
        avatarView = (ImageView) view.findViewById(R.id.avatar_user);
        this.isPreview = isPreview;

        // The "dark" layout has different views, so only the matching set is looked up; fields for
        // the other layout stay null, and later code has to branch on the same platform test.
        if (!GameConfig.getPlatform(context).equals("dark")) {
            messageView = (LinkTextView) view.findViewById(R.id.news_comment);
            commentsButton = (ViewGroup) view.findViewById(R.id.btn_comments);
        } else {
            noMediaMessageView = (TextView) view.findViewById(R.id.message_no_media);
            messageText = (TextView) view.findViewById(R.id.message);
            noMediaContainer = view.findViewById(R.id.message_no_media_container);
            likeIcon = view.findViewById(R.id.like_icon);
            commentLabel = view.findViewById(R.id.comment_label);
            commentContainer1 = view.findViewById(R.id.comment_container_1);
            commentContainer2 = view.findViewById(R.id.comment_container_2);
            commentCheck1 = view.findViewById(R.id.comment_check1);
            commentCheck2 = view.findViewById(R.id.comment_check2);
            commentsNoClickLabel = view.findViewById(R.id.label_comments_noclick);
            commentUsername1 = view.findViewById(R.id.comment_username_1);
            commentUsername2 = view.findViewById(R.id.comment_username_2);
            commentText1 = view.findViewById(R.id.comment_text_1);
            commentText2 = view.findViewById(R.id.comment_text_2);
            commentsButton = view.findViewById(R.id.btn_comments);
            commentsView = view.findViewById(R.id.comments_view);
            exclusiveIcon = view.findViewById(R.id.icon_exclusive);
            exclusiveIconNoMedia = view.findViewById(R.id.icon_exclusive_no_media);
            lockIcon = view.findViewById(R.id.img_locked_unlocked);
            lockIconNoMedia = view.findViewById(R.id.img_locked_unlocked_no_media);
            exclusiveButtonLeft = view.findViewById(R.id.btn_exclusive_left);
            exclusiveButtonLeftNoMedia = view.findViewById(R.id.btn_exclusive_left_no_media);

            // Each exclusive badge and button background is tinted with the same colour and set
            // back on its view, for both the media and no-media variants.
            Drawable excl_bgdr = exclusiveIcon.getBackground();
            DrawableTinter.tint(excl_bgdr, context.getResources().getColor(R.color.excl_icon_bg));
            exclusiveIcon.setBackground(excl_bgdr);

            Drawable excl_bgdr_noMedia = exclusiveIconNoMedia.getBackground();
            DrawableTinter.tint(excl_bgdr_noMedia, context.getResources().getColor(R.color.excl_icon_bg));
            exclusiveIconNoMedia.setBackground(excl_bgdr_noMedia);

            Drawable excl_btn_bgdr = exclusiveButtonLeft.getBackground();
            DrawableTinter.tint(excl_btn_bgdr, context.getResources().getColor(R.color.excl_icon_bg));
            exclusiveButtonLeft.setBackground(excl_btn_bgdr);

            Drawable excl_btn_bgdr_noMedia = exclusiveButtonLeftNoMedia.getBackground();
            DrawableTinter.tint(excl_btn_bgdr_noMedia, context.getResources().getColor(R.color.excl_icon_bg));
            exclusiveButtonLeftNoMedia.setBackground(excl_btn_bgdr_noMedia);


            DrawableTinter.tintImageView(context, lockIcon, R.color.excl_padlock);
            DrawableTinter.tintImageView(context, lockIconNoMedia, R.color.excl_padlock);

            ImageView leftIcon = view.findViewById(R.id.icon_left);
            ImageView leftIconNoMedia = view.findViewById(R.id.icon_left_no_media);
            DrawableTinter.tintImageView(context, leftIcon, R.color.excl_padlock);
            DrawableTinter.tintImageView(context, leftIconNoMedia, R.color.excl_padlock);
        }

        // With version code 615 the exclusive overlay is inflated into the media container, and
        // the exclusive views are looked up again so the fields point at the overlay's views.
        if (GameConfig.getVersionCode(context) == 615L) {
            inflater.inflate(R.layout.exclusive_overlay, view.findViewById(R.id.media_container), true);
            exclusiveIcon = view.findViewById(R.id.icon_exclusive);
            lockIcon = view.findViewById(R.id.img_locked_unlocked);
            verifiedCheck = view.findViewById(R.id.verified_user_checkmark);
            exclusiveButtonLeft = view.findViewById(R.id.btn_exclusive_left);
        }
        commentCountView = (TextView) view.findViewById(R.id.nb_comments);
        commentsList = (LinearLayout) view.findViewById(R.id.comments_list);
        commentWrapper = (ViewGroup) view.findViewById(R.id.comment_wrapper);
        commentEditorContainer = (ViewGroup) view.findViewById(R.id.comment_editor_container);
        postCommentButton = view.findViewById(R.id.post_comment_button);
        commentEditor = (EditText) view.findViewById(R.id.comment_editor);
        likeButton = (ViewGroup) view.findViewById(R.id.like_button);
        shareButton = (ViewGroup) view.findViewById(R.id.share_button);
        likeCountView = (TextView) view.findViewById(R.id.nb_likes);
        numCommentsView = (TextView) view.findViewById(R.id.num_comments_noclick);
        commentLabelNoClick = (TextView) view.findViewById(R.id.comment_label_noclick);
        gridImages = (LinearLayout) view.findViewById(R.id.grid_images);
        mediaContainer = (ViewGroup) view.findViewById(R.id.media_container);
        verifiedCheck = (ImageView) view.findViewById(R.id.verified_user_checkmark);

        this.inflater = inflater;
        this.context = context;
        this.avatarHeight = avatarHeight;
        this.avatarWidth = avatarWidth;
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;
        this.isDetail = isDetail;
        // Clipping to the card's outline is turned off, so child views are not cut to the card's
        // shape.
        CardView cardView = view.findViewById(R.id.card);
        if (cardView != null) {
            cardView.setClipToOutline(false);
        }
    }

    /**
     * Makes the comment editor focusable before requesting focus, since focus cannot be taken
     * otherwise, then forces the soft keyboard open for its window.
     */
    private void showCommentKeyboard(View clicked) {
        commentEditor.setCursorVisible(true);
        commentEditor.setFocusable(true);
        commentEditor.setFocusableInTouchMode(true);
        commentEditor.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(commentEditor.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Trims the typed text and clears the editor before CommentsBuilder posts the comment for the
     * current memory.
     */
    private void postComment(CommentsBuilder commentsBuilder, View clicked) {
        String message = commentEditor.getText().toString().trim();
        commentEditor.setText("");
        commentsBuilder.addMemoryComment(memory, message);
    }

    /**
     * canLike() runs first and shows the login dialog when logged out; checkAccess() only runs for
     * logged-in users, and a new task starts only when none exists or the previous one was
     * cancelled or finished.
     */
    private void likeMemory(View clicked) {
        if (canLike() && checkAccess()) {
            if (likeTask == null || likeTask.isCancelled()
                    || likeTask.getStatus() == AsyncTask.Status.FINISHED) {
                likeTask = new LikeToggleTask(context, memory, actions);
                likeTask.execute();
            }
        }
    }

    /**
     * Opens the author's profile; one shared listener serves the avatar and the name, and it reads
     * the user field when tapped.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, UserProfileActivity.class);
            intent.putExtra("user", (Parcelable) user);
            ((Activity) context).startActivityForResult(intent, 42);
        }
    };

    /**
     * Asks the listener to refresh when the current session is not a member; members get no
     * reaction.
     */
    private void onMembersLockClick(View clicked){
        Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
        if (!isMember && listener!=null) listener.onRefresh();
    };

    /**
     * Positive-button action of the login dialog; it starts the login/signup screen with
     * requestCode 1 as an extra.
     */
    private void launchLogin(DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        context.startActivity(intent);
    }

    /**
     * Explains that login is required; Cancel only closes the dialog.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.login)).setMessage(context.getResources().getString(R.string.login_message)).setPositiveButton(context.getResources().getString(R.string.login), (dialog, which) -> launchLogin(dialog, which)).setNegativeButton(context.getResources().getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fills every view for one timeline item. A null memory is logged and the row is left as it
     * was. Order matters: media visibility is decided before the no-media exclusive button reads
     * it, and hasLiked is reset before it is read from the memory.
     */
    @Override
    public void bind(TimelineItem tItem) {
        item = tItem;
        Memory tMemory = tItem.getMemory();
        if (tMemory == null) {
            Log.e(TAG, "MEMORY IS NULL???");
            return;
        }
        memory = tMemory;
        user = memory.getUser();
        // Without this reset a reused holder would keep the previous memory's liked state.
        hasLiked = false;
        if (avatarView != null) {
            LogoImageLoader logoLoader;
            // A user picture is loaded at the variant closest to the avatar size; otherwise the
            // bundled default avatar is shown.
            if (user.getPicture() != null) {
                logoLoader = LogoImageLoader.withUrl(context, user.getPicture()
                        .getBestImage(avatarWidth, avatarHeight).getSourceURL());
                avatarView.setVisibility(View.VISIBLE);
            } else {
                logoLoader = LogoImageLoader.withResource(context, R.drawable.default_avatar);
                avatarView.setVisibility(View.VISIBLE);
            }
            logoLoader.loadInto(avatarView);
            avatarView.setClickable(true);
            avatarView.setOnClickListener(userClickListener);
        }
        if (nameView != null) {
            nameView.setText(user.getName());
            nameView.setClickable(true);
            nameView.setOnClickListener(userClickListener);
        }

        // Verified takes priority over membership: a verified user gets the verified tint, a
        // member gets the exclusive tint only when GameConfig.isSoundOn() is true, and everyone
        // else has the mark hidden.
        if (null != verifiedCheck) {
            if (user.isVerified()) {
                verifiedCheck.setVisibility(View.VISIBLE);
                verifiedCheck.bringToFront();
                DrawableTinter.tintImageView(context, verifiedCheck, R.color.verified_check_mark);
            } else if (user.isMember() && GameConfig.isSoundOn(context)) {
                verifiedCheck.setVisibility(View.VISIBLE);
                verifiedCheck.bringToFront();
                DrawableTinter.tintImageView(context, verifiedCheck, R.color.exclusive_check_mark);
            } else {
                verifiedCheck.setVisibility(View.GONE);
            }
        }

        // On "dark", detail rows open details from the no-media message area, and other rows show
        // a plain, non-clickable comment count with a plural label, for example "3" above the
        // upper-cased plural for 3.
        if (GameConfig.getPlatform(context).equals("dark")) {
            if (isDetail) {
                noMediaContainer.setOnClickListener(new MemoryClickListener(false));
            } else {
                commentsNoClickLabel.setVisibility(View.VISIBLE);
                numCommentsView.setText(StringUtils.formatInt(memory.getCommentCount()));
                commentLabelNoClick.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num, memory.getCommentCount()).toUpperCase());
            }
        }

        timeView.setText(DateUtils.formatRelativeTime(memory.getDatetime(), context));
        boolean hasImages;
        // Pictures are shown only for 1 to 4 pictures and only if each has at least one image; 0
        // or 5 pictures, or any picture with an empty image list, hides the media area.
        if (memory.getPictures().size() <= 0 || memory.getPictures().size() >= 5) {
            hasImages = false;
        } else {
            hasImages = true;
        }
        if (hasImages) {
            for (Picture p : memory.getPictures()) {
                if (p.getImages().size() == 0) {
                    hasImages = false;
                    break;
                }
            }
        }
        // bindImages() builds one cell per picture through createImageCell().
        if (hasImages) {
            bindImages((Activity) context, memory, gridImages, imageWidth, imageHeight);
            mediaContainer.setVisibility(View.VISIBLE);

            if (exclusiveIcon != null) {
                if (memory.isMembersOnly()) {
                    exclusiveIcon.setVisibility(View.VISIBLE);
                    exclusiveIcon.setOnClickListener((clicked) -> onExclusiveIconClick(clicked));
                    // The padlock shows unlocked or locked according to the current session's
                    // membership, not the author's.
                    Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
                    if (isMember) {
                        lockIcon.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_unlocked));
                    } else {
                        lockIcon.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_locked));
                    }
                } else {
                    exclusiveIcon.setVisibility(View.GONE);
                }
            }
        } else {
            // Without media the exclusive badge moves to the no-media variant, with the same lock
            // logic.
            mediaContainer.setVisibility(View.GONE);
            if (gridImages != null) {
                gridImages.setVisibility(View.GONE);
            }
            if (exclusiveIconNoMedia != null) {
                if (memory.isMembersOnly()) {
                    exclusiveIconNoMedia.setVisibility(View.VISIBLE);
                    exclusiveIconNoMedia.setOnClickListener((clicked) -> onExclusiveNoMediaClick(clicked));
                    Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
                    if (isMember) {
                        lockIconNoMedia.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_unlocked));
                    } else {
                        lockIconNoMedia.setImageDrawable(context.getResources().getDrawable(com.veltavo.ingame.R.drawable.img_locked));
                    }
                } else {
                    exclusiveIconNoMedia.setVisibility(View.GONE);
                }
            }
        }

        // On other platforms a game status, when present, replaces the message: "going", "checkin"
        // and any other type map to three fixed phrases.
        if (!GameConfig.getPlatform(context).equals("dark")) {
            Status gameStatus = memory.getUserGameStatus();
            if (gameStatus != null) {
                String gsString;
                switch (gameStatus.getType()) {
                    case "going":
                        gsString = "Going to this game";
                        break;
                    case "checkin":
                        gsString = "At this game";
                        break;
                    default:
                        gsString = "Joined this game";
                        break;
                }
                if (gsString.equals("")) {
                    messageView.setVisibility(View.GONE);
                } else {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(gsString);
                }
            } else {
                // An empty message hides the text view; otherwise profanity is masked and newlines
                // become <br /> before Html.fromHtml, because HTML parsing would otherwise
                // collapse them.
                if (memory.getMessage().equals("")) {
                    messageView.setVisibility(View.GONE);
                } else {
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText(Html.fromHtml(ProfanityFilter.getInstance().maskProfanity(memory.getMessage()).replace("\n", "<br />")));
                    // With version code 620, web links are added only when the author's id equals
                    // GameConfig.getRetryCount(); with other version codes they are always added.
                    if (GameConfig.getVersionCode(context)==620L) {
                        if (memory.getUser()!=null && memory.getUser().getId()==GameConfig.getRetryCount(context))
                            Linkify.addLinks(messageView, Linkify.WEB_URLS);
                    } else {
                        Linkify.addLinks(messageView, Linkify.WEB_URLS);
                    }
                }
                // Clears the movement method that Linkify can install when it finds links.
                messageView.setMovementMethod(null);
            }
        } else {
            // On "dark" the fonts are loaded from assets on every bind, and the message is
            // converted to HTML once and used for both text views.
            Typeface neueMed = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
            noMediaMessageView.setTypeface(neueMed);
            messageText.setTypeface(neueMed);
            Typeface neueLight = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-light-opentype.otf");
            timeView.setTypeface(neueLight);
            if (nameView != null)
                nameView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf"));
            String html = memory.getMessage().replace("\n", "<br />");

            // For a members-only memory, a non-member sees an empty no-media message.
            if (memory.isMembersOnly()) {
                Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
                if (!isMember) {
                    noMediaMessageView.setText("");
                } else {
                    noMediaMessageView.setText(Html.fromHtml(html));
                }
            } else {
                noMediaMessageView.setText(Html.fromHtml(html));
            }
            // Without pictures only the no-media container shows; with pictures the caption is
            // shown only if the converted text is not empty.
            messageText.setText(Html.fromHtml(html));

            if (memory.getPictures().size() == 0) {
                messageText.setVisibility(View.GONE);
                noMediaContainer.setVisibility(View.VISIBLE);
            } else {
                if (!messageText.getText().toString().equals("")) {
                    messageText.setVisibility(View.VISIBLE);
                } else {
                    messageText.setVisibility(View.GONE);
                }
                noMediaContainer.setVisibility(View.GONE);
            }
        }

        // On other platforms, detail rows render the latest comment and open the details screen on
        // taps, with the comments button focusing the comment field there. Other rows render all
        // comments with a local editor.
        if (!GameConfig.getPlatform(context).equals("dark")) {
            CommentsBuilder commentsBuilder = new CommentsBuilder(context, inflater, commentsList, commentCountView, commentWrapper, actions);
            if (isDetail) {
                commentsBuilder.renderLatestComment(memory, item);
                commentsList.setClickable(true);
                MemoryClickListener listener = new MemoryClickListener(false);
                commentsList.setOnClickListener(listener);
                messageView.setOnClickListener(listener);
                timelineItem.setOnClickListener(listener);
                if (gifView != null) gifView.setOnClickListener(listener);
                commentsButton.setOnClickListener(new MemoryClickListener(true));
            } else {
                // The builder is captured by the post button's lambda, so a post goes to the
                // comments view of this bind.
                commentsBuilder.renderComments(memory, item);
                commentsButton.setVisibility(View.VISIBLE);
                commentsButton.setOnClickListener(clicked -> showCommentKeyboard(clicked));
                commentEditorContainer.setVisibility(View.VISIBLE);
                postCommentButton.setOnClickListener((clicked) -> postComment(commentsBuilder, clicked));
            }
        } else {
            // On "dark" detail rows the comment count is written and the carousel runs only when
            // comments exist; otherwise any loop from a previous bind is stopped and the comments
            // area hidden.
            if (isDetail) {
                commentCountView.setText(StringUtils.formatInt(memory.getCommentCount()));
                commentLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num, memory.getCommentCount()).toUpperCase());
                if (memory.getComments().size() > 0) {
                    commentsView.setVisibility(View.VISIBLE);
                    startCommentCarousel();
                } else {
                    stopCarousel();
                    commentsView.setVisibility(View.GONE);
                }
                if (gifView != null) gifView.setOnClickListener(new MemoryClickListener(false));
                commentsButton.setOnClickListener(new MemoryClickListener(true));
            } else {
                commentsButton.setVisibility(View.GONE);
            }
        }
        // hasLiked only ever becomes true here, after the reset at the top of bind().
        if (memory.isHasLiked()) {
            hasLiked = true;
        }
        // Set on every bind, so the lambda always reaches the current memory through likeMemory().
        likeButton.setOnClickListener(likeBtn -> likeMemory(likeBtn));
        if (!GameConfig.getPlatform(context).equals("dark")) { // not dark platform
            // The heart and label are tinted with the highlight colour when liked and charcoal
            // when not; if the button has no label of its own, the like count view is tinted
            // instead.
            ImageView likeBtnPhoto = likeButton.findViewById(R.id.like_button_photo);
            Drawable likeIconDrawable = likeBtnPhoto.getDrawable();
            TextView likeBtnText = likeButton.findViewById(R.id.like_button_text);
            if (likeBtnText == null) likeBtnText = likeCountView;
            Drawable newLikeDrawable;
            if (hasLiked) {
                newLikeDrawable = DrawableTinter.tint(likeIconDrawable, context.getResources().getColor(R.color.like_highlight_v3));
                likeBtnText.setTextColor(context.getResources().getColor(R.color.like_highlight_v3));
            } else {
                newLikeDrawable = DrawableTinter.tint(likeIconDrawable, context.getResources().getColor(R.color.charcoal));
                likeBtnText.setTextColor(context.getResources().getColor(R.color.charcoal));
            }
            likeBtnPhoto.setImageDrawable(newLikeDrawable);
            // The plural is chosen by the like count and the count is also formatted into it;
            // sharing is hidden on this layout.
            likeCountView.setText(context.getResources().getQuantityString(R.plurals.nb_likes, memory.getLikeCount(), memory.getLikeCount()));
            shareButton.setVisibility(View.GONE);
        } else {
            // Compute the drawable to be used for the heart icon
            if (memory.isHasLiked()) {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart));
            } else {
                likeIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.social_heart_empty));
            }
            // On "dark" the heart is filled or empty by liked state, and either shape gets the
            // same highlight tint.
            Drawable heartDrawable = DrawableTinter.tint(likeIcon.getDrawable(), context.getResources().getColor(R.color.like_highlight));
            likeIcon.setImageDrawable(heartDrawable);
        }

        // One listener is shared by both left exclusive buttons.
        View.OnClickListener exclusiveClickListener = (clicked) -> onMembersLockClick(clicked);

        if (exclusiveButtonLeft != null) {
            exclusiveButtonLeft.setOnClickListener(exclusiveClickListener);
            if (memory.isMembersOnly()) {
                exclusiveButtonLeft.setVisibility(View.VISIBLE);
            } else {
                exclusiveButtonLeft.setVisibility(View.GONE);
            }
        }

        if (exclusiveButtonLeftNoMedia != null) {
            exclusiveButtonLeftNoMedia.setOnClickListener(exclusiveClickListener);
            // Depends on mediaContainer's visibility being set earlier in this bind, so that only
            // one of the two exclusive buttons appears for a memory with media.
            if (memory.isMembersOnly() && mediaContainer.getVisibility() != View.VISIBLE) {
                exclusiveButtonLeftNoMedia.setVisibility(View.VISIBLE);
            } else {
                exclusiveButtonLeftNoMedia.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both exclusive badge taps only ask the listener to refresh.
     */
    private void onExclusiveIconClick(View clicked) {
        if (listener != null) listener.onRefresh();
    }

    private void onExclusiveNoMediaClick(View clicked) {
        if (listener != null) listener.onRefresh();
    }

    /**
     * Pause and resume act only on the last created GIF cell and do nothing when none exists.
     */
    public void pauseGif() {
        if (gifView != null) gifView.stop();
    }

    /**
     * Ends the loop through recycle(), then clears both comment slots and hides them, so a rebind
     * without comments shows no stale text.
     */
    public void stopCarousel() {
        recycle();
        if (commentCheck1 != null) {
            commentCheck1.setVisibility(View.GONE);
        }
        if (commentCheck2 != null) {
            commentCheck2.setVisibility(View.GONE);
        }
        commentText2.setText("");
        commentText1.setText("");
        commentUsername2.setText("");
        commentUsername1.setText("");
        commentContainer1.setVisibility(View.GONE);
        commentContainer2.setVisibility(View.GONE);
    }

    /**
     * A recycled row ends its comment carousel's loop; its views are set again by the next bind.
     * Only what both platforms hold is touched: the carousel's views exist only on "dark".
     */
    public void recycle() {
        carouselRunning = false;
        if (carouselHandler != null && carouselRunnable != null) {
            carouselHandler.removeCallbacks(carouselRunnable);
            carouselHandler = null;
            carouselRunnable = null;
        }
    }

    /**
     * Counterpart of pauseGif().
     */
    public void resumeGif() {
        if (gifView != null) gifView.resume();
    }

    /**
     * Builds the cell for picture number position of the memory, at the image variant closest to
     * width by height. A URL ending in "gif" plays in the GifView; any other is loaded with
     * Picasso into the ImageView.
     */
    @Override
    protected RoundedLinearLayout createImageCell(ApiModel cell,
                                                  final int position, int width, int height) {
        final Memory cellMemory = (Memory) cell;
        Picture picture = cellMemory.getPictures().get(position);
        Image image = picture.getBestImage(width, height);
        RoundedLinearLayout newView = (RoundedLinearLayout) inflater.inflate(
                R.layout.timeline_image_cell, gridImages, false);
        ImageView userImage = (ImageView) newView.findViewById(R.id.user_img);
        gifView = (GifView) newView.findViewById(R.id.gif);
        // The case-insensitive suffix test is the only check for animated media; the GIF view's
        // height is forced to the cell height.
        if (image.getSourceURL().toLowerCase().endsWith("gif")) {
            Uri gifUri = Uri.parse(image.getSourceURL());
            gifView.setVisibility(View.VISIBLE);
            userImage.setVisibility(View.GONE);
            Log.w("ASDF", "Setting GIF URI: " + image.getSourceURL());
            gifView.setDataUri(gifUri);
            ViewGroup.LayoutParams lParams = gifView.getLayoutParams();
            lParams.height = height;
            gifView.setLayoutParams(lParams);
        } else {
            // A Picasso Target is used instead of loading straight into the view, so the bitmap
            // can be blurred for non-members before display; load failures leave the placeholder.
            Target userImgTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    // Members, and everyone for non-exclusive memories, get the bitmap centred at
                    // full size.
                    if (cellMemory.isMembersOnly()) {
                        Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
                        if (isMember) {
                            DrawableTinter.setCenteredBitmap(bitmap, width, height, userImage);
                        } else {
                            // Blurs by scaling down to 1/64 of the cell, up to 1/32 and 1/16, then
                            // back to full size; for 640 by 480 that is 10x7, 20x15, 40x30 and
                            // 640x480, so only the coarse 10x7 detail survives.
                            Bitmap mediumLowRes = Bitmap.createScaledBitmap(bitmap, width / 64, height / 64, true);
                            Bitmap highRes = Bitmap.createScaledBitmap(mediumLowRes, width / 32, height / 32, true);
                            Bitmap lowRes = Bitmap.createScaledBitmap(highRes, width / 16, height / 16, true);
                            Bitmap finalRes = Bitmap.createScaledBitmap(lowRes, width, height, true);
                            userImage.setImageBitmap(finalRes);
                        }
                    } else {
                        DrawableTinter.setCenteredBitmap(bitmap, width, height, userImage);
                    }
                }

                @Override
                public void onBitmapFailed(Exception exception, Drawable drawable) {
                }

                @Override
                public void onPrepareLoad(Drawable drawable) {
                }
            };
            // Picasso holds targets weakly, so the view's tag keeps this Target alive until the
            // load finishes.
            userImage.setTag(userImgTarget); // to make sure we have a reference to this
            ViewGroup.LayoutParams params = userImage.getLayoutParams();
            params.height = height;
            // The height is set on the existing layout params object, so it applies when the view
            // is next laid out.
            Picasso.get().load(image.getSourceURL()).placeholder(R.drawable.placeholder).into(userImgTarget);
            userImage.setVisibility(View.VISIBLE);
            // In detail mode an image tap opens the details screen; otherwise it opens the image
            // viewer with all of this memory's pictures.
            if (isDetail) {
                userImage.setOnClickListener(new MemoryClickListener(false));
            } else {
                userImage.setOnClickListener((view) -> openPicture(picture, cellMemory, view));
            }
        }
        // Corner radius is 0 except on "dark": 15 with 75 on the wide corners, or 50 with 150 when
        // the version code is 597.
        int margin = 0;
        int extra_right_margin = 0;
        if (GameConfig.getPlatform(context).equals("dark")) {
            if (GameConfig.getVersionCode(context) == 597L) {
                margin = 50;
                extra_right_margin = 150;
            } else {
                margin = 15;
                extra_right_margin = 75;
            }
        }
        // Multiple pictures get equal radii; a single picture gets the wider radius in the third
        // and fourth arguments of setCornerRadii.
        if (cellMemory.getPictures().size() > 1) {
            newView.setCornerRadii(margin, margin, margin, margin);
        } else {
            newView.setCornerRadii(margin, margin, extra_right_margin, extra_right_margin);
        }
        return newView;
    }

    /**
     * Counts the session as logged out when it is "nobody" or the user id is 0, and shows the
     * login dialog as a side effect before returning false.
     */
    private boolean canLike() {
        MySeatApiClient client = MySeatApiClient.getInstance(context);
        String session = client.getSession();
        if (session.equals("nobody") || client.getUserId() == 0L) {
            showLoginDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * True only for a members-only memory viewed by a non-member; in that case it also asks the
     * listener to refresh.
     */
    private boolean isMembersLocked() {
        boolean membersLocked = memory.isMembersOnly();
        if (membersLocked) {
            Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
            if (!isMember) {
                if (listener != null) listener.onRefresh();
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only when GameConfig.isSoundOn() is true and the row is not a preview. A non-member
     * with a listener triggers a refresh and is refused; in every other case, including when there
     * is no listener, access is granted.
     */
    private boolean checkAccess() {
        if (GameConfig.isSoundOn(context) && !isPreview) {
            Boolean isMember = MySeatApiClient.getInstance(context).getMembershipStatus().first;
            if (!isMember && listener != null) {
                listener.onRefresh();
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the details screen for the current memory and item; focusComment is passed as the
     * "focus_comment" extra and is true for the comments buttons only.
     */
    private class MemoryClickListener implements View.OnClickListener {

        private boolean focusComment;

        MemoryClickListener(boolean focusComment) {
            this.focusComment = focusComment;
        }

        @Override
        public void onClick(View view) {
            // isMembersLocked() runs first, so a locked memory refreshes once and checkAccess() is
            // not reached.
            if (!isMembersLocked() && checkAccess()) {
                Intent intent = new Intent(context, MemoryDetailsActivity.class);
                intent.putExtra("memory", (Parcelable) memory);
                intent.putExtra("focus_comment", focusComment);
                intent.putExtra("timeline_item", (Parcelable) item);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Passes the tapped picture together with the memory's full picture list.
     */
    private void openPicture(Picture picture, Memory memory, View view) {
        Intent i = new Intent(context, ImageActivity.class);
        i.putExtra("picture", (Parcelable) picture);
        i.putParcelableArrayListExtra("image_list", (ArrayList<Picture>) memory.getPictures());
        context.startActivity(i);
    }

    /**
     * Cancels any pending tick of an earlier loop before scheduling a fresh runnable, so rebinding
     * never leaves two loops running.
     */
    private void startCommentCarousel() {
        if (carouselHandler != null && carouselRunnable != null) {
            carouselHandler.removeCallbacks(carouselRunnable);
        }

        // A no-argument Handler posts to the looper of the calling thread, so bind() has to run on
        // a thread with a looper.
        carouselHandler = new Handler();
        carouselRunnable = new CommentCarousel();
        carouselRunning = true;
        carouselHandler.post(carouselRunnable);
    }

    /**
     * Each tick fills the hidden slot with the next comment, slides it in from above while the
     * visible slot fades out, swaps the slots and reschedules itself after 2000 ms.
     */
    private class CommentCarousel implements Runnable {

        private boolean showFirst = true;
        /**
         * Starts at -1 so the first tick shows comment 0; with 3 comments the ticks show 0, 1, 2,
         * 0 and so on.
         */
        private int index = -1;

        CommentCarousel() {
        }

        @Override
        public void run() {
            // Checked on every tick so that clearing the flag in recycle() ends the loop.
            if (carouselRunning) {
                index++;
                // Wraps the index using the current comment count, so a changed list size is taken
                // into account on the next tick.
                index %= memory.getComments().size();
                // On odd ticks (the first, third, ...) slot 2 receives the comment and slot 1
                // fades out; on even ticks the roles swap.
                if (showFirst) { // bring in the second container
                    if (commentCheck2 != null) {
                        if (memory.getComments().get(index).getUser().isVerified()) {
                            commentCheck2.setVisibility(View.VISIBLE);
                            DrawableTinter.tintImageView(context, commentCheck2, R.color.verified_check_mark);
                        } else if (memory.getComments().get(index).getUser().isMember()) {
                            commentCheck2.setVisibility(View.VISIBLE);
                        } else {
                            commentCheck2.setVisibility(View.GONE);
                        }
                    }
                    commentUsername2.setText(memory.getComments().get(index).getUser().getName());
                    commentText2.setText(memory.getComments().get(index).getMessage());

                    // Moves the slot from one parent height above its place down to its place,
                    // combined with a fade-in over the same 500 ms.
                    TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    slide.setDuration(500);

                    AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                    fade.setDuration(500);

                    // The set shares its interpolator across both animations, and its start
                    // listener makes the incoming slot visible.
                    AnimationSet slideIn = new AnimationSet(true);
                    slideIn.addAnimation(slide);
                    slideIn.addAnimation(fade);
                    slideIn.setDuration(500);
                    slideIn.setInterpolator(new AccelerateDecelerateInterpolator());
                    slideIn.setAnimationListener(new Animation.AnimationListener() {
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

                    // The outgoing slot fades over 500 ms and is hidden only when the fade ends,
                    // so it does not vanish before the new slot has slid in.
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
                    commentContainer2.startAnimation(slideIn);
                    commentContainer1.startAnimation(fadeOut);

                } else {
                    // Mirror of the branch above with the slots exchanged: slot 1 receives the
                    // comment and slot 2 fades out.
                    if (commentCheck1 != null) {
                        if (memory.getComments().get(index).getUser().isVerified()) {
                            commentCheck1.setVisibility(View.VISIBLE);
                            DrawableTinter.tintImageView(context, commentCheck1, R.color.verified_check_mark);
                        } else if (memory.getComments().get(index).getUser().isMember()) {
                            commentCheck1.setVisibility(View.VISIBLE);
                        } else {
                            commentCheck1.setVisibility(View.GONE);
                        }
                    }
                    commentUsername1.setText(memory.getComments().get(index).getUser().getName());
                    commentText1.setText(memory.getComments().get(index).getMessage());

                    TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                    slide.setDuration(500);

                    AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);
                    fade.setDuration(500);

                    AnimationSet slideIn = new AnimationSet(true);
                    slideIn.addAnimation(slide);
                    slideIn.addAnimation(fade);
                    slideIn.setDuration(500);
                    slideIn.setInterpolator(new AccelerateDecelerateInterpolator());
                    slideIn.setAnimationListener(new Animation.AnimationListener() {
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
                    commentContainer1.startAnimation(slideIn);
                    commentContainer2.startAnimation(fadeOut);

                }
                // Swaps which slot receives the next comment.
                showFirst = !showFirst;
                // Reschedules through the field rather than this object, so a runnable that
                // recycle() has set to null is not posted again.
                carouselHandler.postDelayed(carouselRunnable, 2000);
            }
        }
    }
}
