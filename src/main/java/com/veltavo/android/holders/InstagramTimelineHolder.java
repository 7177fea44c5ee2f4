/*
 * Binds one Instagram post to a timeline card in one of two layouts, chosen by viewType: 0 shows
 * profile, username and counts, 1 shows counts plus a rotating pair of comment rows. The
 * constructor looks up the views for that layout, bind fills them and calls bindMedia to show
 * either a video or an image grid, and createImageCell builds each grid cell. When comments
 * rotate, a Handler reposts a CommentRotator every five seconds, sharing the rotating flag,
 * handler and commentRunnable with the attach listener, which pauses the loop while the card is
 * off screen. Taps open the details screen, the image viewer or the post link, depending on
 * detailed.
 */
package com.veltavo.android.holders;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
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

import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.DateUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.instagram.InstagramMediaDetailsActivity;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.InstagramImage;
import com.veltavo.android.model.InstagramMedia;
import com.veltavo.android.model.Team;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.ui.InlineVideoView;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class InstagramTimelineHolder extends TimelineItemViewHolder {

    private ImageView profileImage;
    private TextView usernameView;
    private TextView messageView;
    private TextView timeView;
    private ImageView likeIcon;
    private ImageView commentIcon;
    private ImageView socialIcon;
    private View viewOnInstagramButton;
    private View commentsView;
    private View commentContainer1;
    private View commentContainer2;
    private TextView commentUsername1;
    private TextView commentUsername2;
    private TextView commentText1;
    private TextView commentText2;
    private View commentsButton;
    private View commentsLabelNoClick;

    private View mediaContainer;
    private LinearLayout gridImages;
    private ViewGroup videoContainer;
    private InlineVideoView videoView;
    private View rowView;
    private TextView numLikes;
    private TextView likeLabel;
    private TextView numComments;
    private TextView commentLabel;
    private TextView numCommentsNoClick;
    private TextView commentLabelNoClick;

    /**
     * Reset to true by bindMedia on each bind and flipped by toggleVideo through setVideoPlaying.
     */
    private boolean videoPlaying = true;
    /**
     * Read by CommentRotator on every tick; setting it false ends the loop on its next run.
     */
    private boolean rotating = false;

    private LayoutInflater inflater;
    private Context context;
    /**
     * When true, taps open the in-app details screen and viewType 1 rotates comments; when false,
     * taps open the image viewer or the post link.
     */
    private boolean detailed;
    /**
     * Passed to bindImages as the width available to the image grid.
     */
    private int maxWidth;
    private Team team;

    /**
     * Created afresh by each startCommentRotation; null until the first rotation starts.
     */
    private Handler handler;
    private Runnable commentRunnable;

    public InstagramTimelineHolder(Context context, View cardView, Team team, boolean detailed, int viewType, LayoutInflater inflater, int maxWidth) {
        super(cardView, viewType);
        // Each layout holds its own views, so the fields looked up only in the other branch stay
        // null for this holder.
        if (viewType == 0) {
            profileImage = (ImageView) cardView.findViewById(R.id.image);
            usernameView = (TextView) cardView.findViewById(R.id.instagram_username);
            messageView = (TextView) cardView.findViewById(R.id.message);
            timeView = (TextView) cardView.findViewById(butterknife.R.id.time);
            likeIcon = (ImageView) cardView.findViewById(R.id.like_icon);
            commentIcon = (ImageView) cardView.findViewById(R.id.comment_icon);
        }
        else if (viewType == 1) {
            messageView = (TextView) cardView.findViewById(R.id.message);
            timeView = (TextView) cardView.findViewById(R.id.ago);
            viewOnInstagramButton = cardView.findViewById(R.id.btn_view_on_instagram);

            socialIcon = (ImageView) cardView.findViewById(R.id.social_icon);
            commentsView = cardView.findViewById(R.id.comments_view);
            commentContainer1 = cardView.findViewById(R.id.comment_container_1);
            commentContainer2 = cardView.findViewById(R.id.comment_container_2);
            commentUsername1 = (TextView) cardView.findViewById(R.id.comment_username_1);
            commentUsername2 = (TextView) cardView.findViewById(R.id.comment_username_2);
            commentText1 = (TextView) cardView.findViewById(R.id.comment_text_1);
            commentText2 = (TextView) cardView.findViewById(R.id.comment_text_2);
            commentsButton = cardView.findViewById(R.id.btn_comments);
            commentsLabelNoClick = cardView.findViewById(R.id.label_comments_noclick);
        }

        mediaContainer = cardView.findViewById(R.id.media_container);
        numLikes = (TextView) cardView.findViewById(R.id.num_likes);
        likeLabel = (TextView) cardView.findViewById(R.id.like_label);
        numComments = (TextView) cardView.findViewById(R.id.nb_comments);
        commentLabel = (TextView) cardView.findViewById(R.id.comment_label);
        numCommentsNoClick = (TextView) cardView.findViewById(R.id.num_comments_noclick);
        commentLabelNoClick = (TextView) cardView.findViewById(R.id.comment_label_noclick);

        gridImages = (LinearLayout) cardView.findViewById(R.id.grid_images);
        videoView = (InlineVideoView) cardView.findViewById(R.id.video);

        videoContainer = (ViewGroup) cardView.findViewById(R.id.video_container);
        rowView = (View) cardView.findViewById(R.id.row_timeline_instagram);

        this.inflater = inflater;
        this.context = context;
        this.team = team;
        this.detailed = detailed;
        this.maxWidth = maxWidth;

        // Detaching removes the pending tick so the rotator does not run while the card is off
        // screen; reattaching while rotating drops any queued tick and posts one at once, so
        // comments resume without waiting five seconds.
        cardView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (rotating && handler != null && commentRunnable != null) {
                    handler.removeCallbacks(commentRunnable);
                    handler.post(commentRunnable);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (handler != null && commentRunnable != null) {
                    handler.removeCallbacks(commentRunnable);
                }
            }
        });
    }

    /**
     * Sends the tapped image together with the post's full image list so the viewer can show the
     * others too; the cast requires getImages to return an ArrayList at runtime.
     */
    private void openImage(InstagramImage image, InstagramMedia instagramMedia, View view) {
        Intent openImageIntent = new Intent(context, ImageActivity.class);
        openImageIntent.putExtra("instagram_image", image);
        openImageIntent.putParcelableArrayListExtra("instagram_images",
                (ArrayList<? extends Parcelable>) instagramMedia.getImages());
        context.startActivity(openImageIntent);
    }

    /**
     * Catching ActivityNotFoundException keeps a device with no app for ACTION_VIEW from crashing;
     * the tap then only logs a warning.
     */
    private void openLink(InstagramMedia instagramMedia, View view) {
        Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramMedia.getLink()));
        try {
            context.startActivity(openIntent);
        }
        catch (ActivityNotFoundException ex) {
            Log.w("Instagram View Holder", "No browser on device.");
        }
    }

    private void toggleVideo(View v) {
        setVideoPlaying(!videoPlaying);
    }

    /**
     * Both containers are hidden and videoPlaying reset first, so a recycled holder shows none of
     * the previous post's media unless this post has some.
     */
    private void bindMedia(InstagramMedia media) {
        mediaContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.GONE);
        videoPlaying = true;

        videoView.setOnClickListener(v -> toggleVideo(v));
        // Html.fromHtml collapses raw newlines, so they become br tags to keep the caption's line
        // breaks.
        String instaMessage = media.getCaptionText().replace("\n", "<br />");

        // A video takes precedence over the images.
        if (media.getVideoUrl() != null && !media.getVideoUrl().equals("")) {
            videoContainer.setVisibility(View.VISIBLE);
            videoView.setDataUri(Uri.parse(media.getVideoUrl()));
        }
        else if (media.getImages().size() > 0) {
            mediaContainer.setVisibility(View.VISIBLE);
            // The cast requires the holder's context to be an Activity.
            bindImages((Activity) context, media, gridImages, maxWidth, 0);
        }
        // The Futura typefaces are loaded from assets on every bind of this layout.
        if (viewType == 1) {
            Typeface futuraBook = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-book-opentype.otf");
            messageView.setTypeface(futuraBook);
            Typeface futuraLight = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-light-opentype.otf");
            Typeface futuraBold = Typeface.createFromAsset(context.getAssets(), "fonts/futurabt-bold-opentype.otf");
            timeView.setTypeface(futuraLight);
            numLikes.setTypeface(futuraBold);
            likeLabel.setTypeface(futuraLight);
        }

        // An empty caption hides the message view, and a non-empty caption sets it back to
        // VISIBLE, so a recycled holder shows the new caption.
        if (instaMessage.length() == 0) {
            messageView.setVisibility(View.GONE);
        }
        else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(Html.fromHtml(instaMessage));
        }
    }

    /**
     * Any tick queued on the old handler is removed before a new handler and rotator replace them,
     * so a rebound holder never runs two rotation loops at once.
     */
    private void startCommentRotation(InstagramMedia media) {
        if (handler != null && commentRunnable != null) {
            handler.removeCallbacks(commentRunnable);
        }
        // The no-argument Handler binds to the calling thread's Looper, so bind must run on the UI
        // thread for the ticks to update views.
        handler = new Handler();
        commentRunnable = new CommentRotator(media);
        rotating = true;
        handler.post(commentRunnable);
    }

    @Override
    protected RoundedLinearLayout createImageCell(ApiModel mediaModel, int mediaPos, int cellWidth, int cellHeight) {
        InstagramMedia media = (InstagramMedia) mediaModel;
        final InstagramImage image = media.getImages().get(mediaPos);

        RoundedLinearLayout cell = (RoundedLinearLayout) inflater.inflate(R.layout.timeline_image_cell,
                gridImages, false);
        ImageView imageView = (ImageView) cell.findViewById(R.id.user_img);
        imageView.getLayoutParams().height = cellHeight;
        Picasso.get()
                .load(image.getUrl())
                .placeholder(R.drawable.placeholder)
                .resize(cellWidth, cellHeight)
                .centerCrop()
                .into(imageView);

        imageView.setVisibility(View.VISIBLE);

        // handle click here.
        if (detailed) {
            imageView.setOnClickListener(new MediaClickListener(media));
        }
        else {
            imageView.setOnClickListener(view -> openImage(image, media, view) );
        }

        // Corner radii stay 0 unless the platform setting is "dark"; then the version code picks
        // 50 and 150 or 15 and 75.
        int padding = 0;
        int largePadding = 0;
        if(GameConfig.getPlatform(context).equals("dark")){
            if (GameConfig.getVersionCode(context) == 597) {
                padding = 50;
                largePadding = 150;
            }
            else {
                padding = 15;
                largePadding = 75;
            }
        }

        // A multi-image grid rounds all four corners by padding; a single image uses largePadding
        // for the last two radii, e.g. 15, 15, 75, 75 outside the version-597 case.
        if (media.getImages().size() > 1) {
            cell.setCornerRadii(padding, padding, padding, padding);
        } else {
            cell.setCornerRadii(padding, padding, largePadding, largePadding);
        }

        return cell;
    }

    @Override
    public void bind(TimelineItem timelineItem) {
        // The holder stores the item and registers itself with it before the null check, so that
        // link is made even when the item has no Instagram media.
        this.item = timelineItem;
        timelineItem.setViewHolder(this);

        InstagramMedia instagramMedia = timelineItem.getInstagramMedia();
        // With no media the views keep whatever the previous binding showed.
        if (instagramMedia == null) return;

        if (viewType == 0) {
            DrawableTinter.tintImageView(context, profileImage, R.color.text_on_primary);

            usernameView.setText(instagramMedia.getUsername());
            timeView.setText(DateUtils.formatRelativeTime(instagramMedia.getDatetime(), context));

            numLikes.setText(String.valueOf(instagramMedia.getNumLikes()));
            DrawableTinter.tintImageView(context, likeIcon, R.color.theme_primary);
            likeLabel.setText(context.getResources().getQuantityString(R.plurals.nb_likes_first_capital, instagramMedia.getNumLikes()));
            numComments.setText(String.valueOf(instagramMedia.getNumComments()));
            commentLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num, instagramMedia.getNumComments()));
            DrawableTinter.tintImageView(context, commentIcon, R.color.theme_primary);

            bindMedia(instagramMedia);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            MediaClickListener listener = new MediaClickListener(instagramMedia);
            messageView.setOnClickListener(listener);
            rowView.setOnClickListener(listener);
        }
        else if (viewType == 1) {
            timeView.setText(DateUtils.formatRelativeTime(instagramMedia.getDatetime(), context));
            bindMedia(instagramMedia);

            DrawableTinter.tintImageView(context, socialIcon, R.color.top_left_video);
            numLikes.setText(StringUtils.formatInt(instagramMedia.getNumLikes()));
            likeLabel.setText(context.getResources().getQuantityString(R.plurals.nb_likes_no_num, instagramMedia.getNumLikes()));
            numComments.setText(StringUtils.formatInt(instagramMedia.getNumComments()));
            commentLabel.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num, instagramMedia.getNumComments()).toUpperCase());
            // Comments rotate only in detailed mode and only when the post has at least one
            // comment, which keeps the rotator's modulo from dividing by zero.
            if (instagramMedia.getInstagramComments().size() > 0 && detailed) {
                commentsView.setVisibility(View.VISIBLE);
                startCommentRotation(instagramMedia);
            } else {
                // Clearing rotating makes a rotator left from an earlier binding stop on its next
                // tick.
                rotating = false;
                commentsView.setVisibility(View.GONE);
                commentContainer1.setVisibility(View.GONE);
                commentContainer2.setVisibility(View.GONE);
                if (!detailed) commentsButton.setVisibility(View.GONE);
                if (!detailed) {
                    // Alternative comments labels.
                    commentsLabelNoClick.setVisibility(View.VISIBLE);
                    numCommentsNoClick.setText(StringUtils.formatInt(instagramMedia.getNumComments()));
                    commentLabelNoClick.setText(context.getResources().getQuantityString(R.plurals.nb_comments_no_num, instagramMedia.getNumComments()).toUpperCase());
                    // INVISIBLE rather than GONE hides the label for zero comments while keeping
                    // its space in the layout.
                    if (instagramMedia.getNumComments() == 0) commentsLabelNoClick.setVisibility(View.INVISIBLE);
                }
            }

            if(viewType == 1) {
                commentsButton.setOnClickListener(new MediaClickListener(instagramMedia));
                viewOnInstagramButton.setOnClickListener(view -> openLink(instagramMedia, view) );
            }
        }
    }

    /**
     * Flips the mute state of the inline video: true mutes it, false unmutes it, and the flag
     * records the choice for the next toggle.
     */
    public void setVideoPlaying(boolean play) {
        if (play) {
            videoView.mute();
        }
        else {
            videoView.unmute();
        }
        videoPlaying = play;
    }

    /**
     * Alternates two comment rows: each tick writes the next comment into the hidden row, slides
     * and fades it in, and fades the visible row out. With three comments the rows show 0, 1, 2, 0
     * and so on, one change every 5000 ms.
     */
    private class CommentRotator implements Runnable {
        private int commentIndex;
        private InstagramMedia media;
        private boolean showingFirst = true;

        private CommentRotator(InstagramMedia media) {
            this.media = media;
            // Starting at -1 makes the first tick show comment 0.
            this.commentIndex = -1;
        }

        @Override
        public void run() {
            // Checked first so a rotator whose holder was rebound without comments ends here
            // without touching the views.
            if (!rotating) {
                handler.removeCallbacks(this);
                return;
            }
            commentIndex = (commentIndex + 1) % media.getInstagramComments().size();
            AnimationSet newInAnimation;
            Animation outAnimation;
            if (showingFirst) {
                commentUsername2.setText(media.getInstagramComments().get(commentIndex).first);
                commentText2.setText(media.getInstagramComments().get(commentIndex).second);

                // The new row starts one parent height lower and slides to its own position while
                // fading from 0 to 1 over 500 ms.
                TranslateAnimation slideUp = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                        0, TranslateAnimation.RELATIVE_TO_SELF,
                        0, TranslateAnimation.RELATIVE_TO_PARENT,
                        -1, TranslateAnimation.RELATIVE_TO_SELF,
                        0);
                slideUp.setDuration(500);
                AlphaAnimation fadeUp = new AlphaAnimation(0, 1);
                fadeUp.setDuration(500);
                newInAnimation = new AnimationSet(true);
                newInAnimation.addAnimation(slideUp);
                newInAnimation.addAnimation(fadeUp);
                newInAnimation.setDuration(500);
                newInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                newInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        commentContainer2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                fadeOut.setDuration(500);
                fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Row 1 is removed from layout only after its fade ends, so it stays
                        // visible during the crossfade.
                        commentContainer1.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                commentContainer2.setVisibility(View.VISIBLE);
                commentContainer2.startAnimation(newInAnimation);

                commentContainer1.startAnimation(fadeOut);
            }
            else {

                commentUsername1.setText(media.getInstagramComments().get(commentIndex).first);
                commentText1.setText(media.getInstagramComments().get(commentIndex).second);

                TranslateAnimation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                        0, TranslateAnimation.RELATIVE_TO_SELF,
                        0, TranslateAnimation.RELATIVE_TO_PARENT,
                        -1, TranslateAnimation.RELATIVE_TO_SELF, 0);
                slide.setDuration(500);
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(500);

                newInAnimation = new AnimationSet(true);
                newInAnimation.addAnimation(slide);
                newInAnimation.addAnimation(fadeIn);
                newInAnimation.setDuration(500);
                newInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                newInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        commentContainer1.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                outAnimation = new AlphaAnimation(1.0f, 0.0f);
                outAnimation.setDuration(500);
                outAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                outAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Mirrors the first branch: row 2 leaves layout only once its fade-out
                        // completes.
                        commentContainer2.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                commentContainer1.setVisibility(View.VISIBLE);
                commentContainer1.startAnimation(newInAnimation);
                commentContainer2.startAnimation(outAnimation);
            }
            // The flag flips after each tick, so the row just filled becomes the one to fade out
            // next time.
            showingFirst = !showingFirst;

            // Posts the shared commentRunnable field, which startCommentRotation set to this
            // rotator, so the loop continues until rotating is false or the callback is removed.
            handler.postDelayed(commentRunnable, 5000);
        }
    }

    /**
     * Shared by the row, the message, the comments button and detailed image cells, so they all
     * lead to the same place for one post.
     */
    private class MediaClickListener implements View.OnClickListener {
        private InstagramMedia media;

        @Override
        public void onClick(View v) {
            if (detailed) {
                Intent openInstagramIntent = new Intent(context, InstagramMediaDetailsActivity.class);
                openInstagramIntent.putExtra("instagram_media", (Parcelable) media);
                openInstagramIntent.putExtra("team", (Parcelable) team);
                openInstagramIntent.putExtra("timeline_item", (Parcelable) item);
                // Only layout 1 adds the "type" extra, set to "model".
                if(viewType == 1) {
                    openInstagramIntent.putExtra("type", "model");
                }
                context.startActivity(openInstagramIntent);
            }
            else {
                // Without detailed mode the tap opens the post's link, logging instead of crashing
                // when no app can handle it.
                Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.getLink()));
                try {
                    context.startActivity(openIntent);
                }
                catch (ActivityNotFoundException ex) {
                    Log.w("Instagram View Holder", "No browser on device.");
                }
            }
        }

        private MediaClickListener(InstagramMedia media) {
            this.media = media;
        }
    }
}
