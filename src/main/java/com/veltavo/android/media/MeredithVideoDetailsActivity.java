/*
 * Shows one video with its title, like and comment counts and a comment list. It plays the video
 * either through an ExoPlayer on a SurfaceView or, when the video has a YouTube id, through a
 * YouTube player fragment. The video arrives as a parcelable extra, or VideoLoadTask fetches it by
 * id once the surface exists; surfaceCreated or that task then calls preparePlayer, whose listener
 * shows the controls, sizes the surface and starts playback when isPlayRequested is set. Controls,
 * seek bar and time labels are driven by a 100 ms polling Runnable and by SeekBar callbacks, and
 * they fade out through view animations. WatchReportTask reports watch time when playback ends or
 * the activity finishes, using the duration and seek fields.
 */
package com.veltavo.android.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.music.SpotifyPlayerFragment;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.User;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.AddCommentTask;
import com.veltavo.android.timeline.CommentListAdapter;
import com.veltavo.android.timeline.CommentsScrollListener;
import com.veltavo.android.timeline.LikeToggleTask;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineListener;
import com.veltavo.android.ui.CommentOverlay;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MeredithVideoDetailsActivity extends SlidingMenuHostActivity implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, ResultListener, YouTubePlayer.OnInitializedListener, TimelineListener, Player.EventListener {
    /**
     * Static, so its value is shared by every instance of this activity. It decides whether the
     * ready player and the YouTube player start playing, and startPlayback and pausePlayback keep
     * it in step with the user's last request.
     */
    private static boolean isPlayRequested = false;
    @BindView(R.id.surface_view)
    SurfaceView surfaceView;

    @BindView(R.id.play)
    ImageView btnPlay;

    @BindView(R.id.seekbarHolder)
    ViewGroup seekbarHolder;

    @BindView(R.id.seekbar)
    SeekBar seekbar;

    @BindView(R.id.progress)
    ProgressBar progressBar;

    @BindView(R.id.time_passed)
    TextView timePassed;

    @BindView(R.id.time_left)
    TextView timeLeft;

    @BindView(R.id.exit_fullscreen)
    ViewGroup exitFullscreen;

    @BindView(R.id.fullscreen)
    ViewGroup btnFullScreen;

    @BindView(R.id.thumbnail)
    ImageView thumbnail;

    @BindView(R.id.total_comments_land)
    TextView numCommentsLand;

    @BindView(R.id.comment_button_land)
    TextView btnCommentLand;

    @BindView(R.id.btnLikeLand)
    TextView btnLikeLand;

    @BindView(R.id.comment_icon_land)
    ImageView iconCommentLand;

    @BindView(R.id.btnLikeLand_icon)
    ImageView iconLikeLand;

    @BindView(R.id.buttons_holder_land)
    ViewGroup landLikeCommentBtns;

    @BindView(R.id.comment_num_total)
    TextView numCommentsOverlay;

    @BindView(R.id.total_comments_port)
    TextView numCommentsPort;

    @BindView(R.id.total_likes_port)
    TextView numLikesPort;

    @BindView(R.id.total_likes_land)
    TextView numLikesLand;

    @BindView(R.id.message_land)
    TextView messageLand;

    @BindView(R.id.message_port)
    TextView messagePort;

    @BindView(R.id.comment_icon)
    ImageView iconComment;

    @BindView(R.id.btnLike_icon)
    ImageView iconLike;

    @BindView(R.id.btnLike)
    TextView btnLike;

    @BindView(R.id.comment_button)
    TextView btnComment;

    @BindView(R.id.video_holder)
    ViewGroup videoHolder;

    @BindView(R.id.comment_overlay)
    CommentOverlay commentOverlay;

    @BindView(R.id.lblCommentsLand)
    TextView lblCommentsLand;

    @BindView(R.id.videoUpperOverlay)
    ViewGroup upperOverlay;

    @BindView(R.id.comment_scroll_view)
    RecyclerView commentRecyclerView;

    @BindView(R.id.comment_count)
    TextView lblCommentsPort;

    @BindView(R.id.comments_total_overlay)
    TextView lblCOmmentsOverlay;

    @BindView(R.id.lblLikesLand)
    TextView lblLikesLand;

    @BindView(R.id.lblLikesPort)
    TextView lblLikesPort;

    @BindView(R.id.horiz_line)
    View horizontalLine;

    @BindView(R.id.youtube_frame)
    View youTubeFrame;

    @BindView(R.id.youtube_page_preview)
    ImageView youTubeThumbnail;

    @BindView(R.id.btn_retry)
    Button btnRetry;

    @BindView(R.id.frm_popup_menu)
    View popupMenuFrame;

    @BindView(R.id.btn_popup_menu)
    ImageButton popupMenuButton;

    @BindView(R.id.upperOverlayText)
    ViewGroup upperOverlayText;

    @BindView(R.id.portrait)
    ViewGroup port;

    @BindView(R.id.buttons_holder_port)
    ViewGroup portLikeCommentBtns;

    /**
     * Set only in bindVideo, when the client has the "videos" category; setPopupMenuVisible shows
     * the popup frame only while this is true.
     */
    private boolean popupMenuEnabled;

    private boolean showCommentOnStart = false;

    private boolean hasLiked = false;

    private SurfaceHolder surfaceHolder;

    private SimpleExoPlayer player;

    private Video video;

    /**
     * Last polled or user-chosen position in milliseconds, written by the progress Runnable and by
     * user seeks.
     */
    private long playbackPosition = 0L;

    private int screenWidth;

    /**
     * Guards preparePlayer so it runs once, whether reached from surfaceCreated or from
     * VideoLoadTask; without it a recreated surface would add a second player listener.
     */
    private boolean sourceLoadStarted;

    /**
     * Becomes true on the first STATE_ENDED and is sent as the completion flag in the watch report
     * when no seek has happened.
     */
    private boolean playbackEnded = false;

    /**
     * Milliseconds used by WatchReportTask: the full duration when playback ends, or the current
     * position when the activity finishes.
     */
    private double duration;

    /**
     * Set on the first drag of the seek bar; once true, WatchReportTask takes the branch that adds
     * previousDuration and reports completion as false.
     */
    private boolean userSeeking = false;

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; fadeControls checks it so
     * the controls stay put during a drag.
     */
    private boolean isTrackingTouch = false;

    /**
     * Holds the position at drag start; after onStopTrackingTouch subtracts the end position, it
     * holds the signed length of that drag.
     */
    private double seekStartMillis;

    /**
     * Sum of start minus end over all drags, so forward seeks make it negative and backward seeks
     * positive; adding it to the played duration estimates the time actually watched.
     */
    private double seekAccumulated = 0.0;

    private Handler handler = new Handler();

    private int videoWidth;

    private int videoHeight;

    private Runnable progressUpdater;

    /**
     * Angle of the last orientation reading that triggered a change, or -1 until the first reading
     * arrives.
     */
    private int lastOrientation = -1;

    /**
     * Latest raw angle from the orientation listener, read by the fullscreen button to pick normal
     * or reverse landscape.
     */
    private int deviceOrientation;

    private OrientationEventListener orientationListener;

    private VideoLoadTask videoLoadTask;

    /**
     * Set once the decoded size is taller than wide; it hides the fullscreen button and keeps the
     * landscape-style layout in showControls and exitFullscreenMode.
     */
    private boolean isPortraitVideo = false;

    private LikeToggleTask likeTask;

    private AddCommentTask commentTask;

    private boolean isFullscreen = false;

    private CommentsScrollListener commentScrollListener;

    /**
     * Non-null while a report task is pending; both report sites check it so one event does not
     * start two reports.
     */
    private WatchReportTask watchReportTask;

    /**
     * Copy of seekAccumulated taken just before a report, since the ended state resets
     * seekAccumulated to zero right after copying it.
     */
    private double previousDuration;

    /**
     * Hides the portrait column and shows the landscape like/comment buttons and overlay title;
     * used both in fullscreen and for portrait videos.
     */
    private void switchToLandscapeLayout() {
        portLikeCommentBtns.setVisibility(View.GONE);
        horizontalLine.setVisibility(View.GONE);
        port.setVisibility(View.GONE);
        landLikeCommentBtns.setVisibility(View.VISIBLE);
        upperOverlayText.setVisibility(View.VISIBLE);
    }

    /**
     * Formats milliseconds as minutes and seconds from the absolute value, strips the space
     * padding of %2d, and adds a minus only below -1000. Example: 65000 gives " 1:05", -65000
     * gives "-1:05", and -500 gives " 0:00" because a remainder under one second is not marked
     * negative. The leading space keeps positive and negative labels the same width.
     */
    private String formatTime(long time) {
        String timeString = String.format("%2d:%02d", TimeUnit.MILLISECONDS.toMinutes(Math.abs(time)), TimeUnit.MILLISECONDS.toSeconds(Math.abs(time)) % 60);
        timeString = timeString.replaceAll("\\s+", "");

        if (time < -1000) {
            return "-" + timeString;
        } else {
            return " " + timeString;
        }
    }

    /**
     * Hides the controls at once, without animation; onCreate calls it so nothing shows before the
     * player is ready.
     */
    private void hideControls() {
        btnPlay.setVisibility(View.GONE);
        btnFullScreen.setVisibility(View.GONE);
        seekbarHolder.setVisibility(View.GONE);
        upperOverlay.setVisibility(View.GONE);
    }

    /**
     * Starts fade-outs after delay milliseconds unless the seek bar is being dragged; during a
     * drag it cancels pending fades so the controls stay visible. The fullscreen button is faded
     * only if it is already showing.
     */
    private void fadeControls(int delay) {
        if (!isTrackingTouch) {
            fadeOutView(btnPlay, delay);
            if (btnFullScreen.getVisibility() == View.VISIBLE) {
                fadeOutView(btnFullScreen, delay);
            }
            fadeOutView(seekbarHolder, delay);
            fadeOutView(upperOverlay, delay);
        } else {
            clearControlAnimations();
        }
    }

    /**
     * Fades a view from opaque to transparent over 350 ms after startOffset and sets it GONE when
     * the animation ends. clearViewAnimation swaps this listener out so that a cancelled fade does
     * not hide the view.
     */
    private void fadeOutView(final View view, long startOffset) {
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(350);
        fadeOut.setStartOffset(startOffset);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.setAnimation(fadeOut);
        view.startAnimation(fadeOut);
    }

    /**
     * Counts the controls as visible only if the play button, the seek bar and either fullscreen
     * toggle are shown. Portrait videos have no toggle, so isPortraitVideo stands in for that
     * check.
     */
    private boolean areControlsVisible() {
        return btnPlay.getVisibility() == View.VISIBLE && (btnFullScreen.getVisibility() == View.VISIBLE || exitFullscreen.getVisibility() == View.VISIBLE || isPortraitVideo) && seekbarHolder.getVisibility() == View.VISIBLE;
    }

    /**
     * Adapter callback for the comment send button; the view argument is not needed because
     * postComment reads the text from the adapter.
     */
    private void onCommentButtonClick(View v) {
        postComment();
    }

    /**
     * Opens the login screen with a requestCode extra of 1; the dialog arguments match the button
     * listener signature and are not used.
     */
    private void startLoginActivity(Context context, DialogInterface dialog, int which) {
        Intent intent = new Intent(context, LoginSignupActivity.class);
        intent.putExtra("requestCode", 1);
        startActivity(intent);
    }

    /**
     * Pauses, clears the play request, shows the controls with the play icon, and stops the 100 ms
     * polling so the seek bar stops moving.
     */
    private void pausePlayback() {
        player.pause();
        isPlayRequested = false;
        showControls();
        btnPlay.setImageResource(com.veltavo.ingame.R.drawable.play_btn);
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Members-only videos are gated here when the first value of the membership status pair is
     * false. The play request is dropped and the exclusive info screen opens instead of playback.
     */
    private void startPlayback() {
        if (video.isMembersOnly() && !(Boolean) MySeatApiClient.getInstance(this).getMembershipStatus().first) {
            isPlayRequested = false;
            Intent intent = new Intent(this, ExclusiveInfoActivity.class);
            intent.putExtra("FINISH_ON_SUBSCRIBE", true);
            startActivityForResult(intent, 11699);

            return;
        }

        // Otherwise hides the poster image, plays, and fades the controls at once.
        thumbnail.setVisibility(View.GONE);
        player.play();
        btnPlay.setImageResource(com.veltavo.ingame.R.drawable.pause_btn);
        isPlayRequested = true;
        fadeControls(0);


        // The polling Runnable is built once and reposts itself every 100 ms. setProgress triggers
        // onProgressChanged with fromUser false, which refreshes the time labels without seeking.
        if (progressUpdater == null) {
            progressUpdater = new Runnable() {
                @Override
                public void run() {
                    playbackPosition = player.getCurrentPosition();
                    seekbar.setProgress((int) playbackPosition);
                    handler.postDelayed(this, 100L);
                }
            };
        }
        // Each start posts the Runnable again; pausePlayback and onPause remove it with
        // removeCallbacks.
        handler.postDelayed(progressUpdater, 100L);
    }

    /**
     * Prefers the HLS URL and falls back to the high-quality URL, then attaches a listener for
     * state, errors and size and prepares. Preparation is asynchronous, so the rest of the setup
     * happens in onPlaybackStateChanged.
     */
    private void preparePlayer() {
        if (video.getUrlHls() != null) {
            player.setMediaItem(MediaItem.fromUri(video.getUrlHls()));
        } else {
            player.setMediaItem(MediaItem.fromUri(video.getUrlHigh()));
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // On ready, the video area becomes clickable only now, so taps before the media is
                // prepared do nothing. The spinner is hidden, and playback starts or the controls
                // show depending on isPlayRequested.
                if (playbackState == Player.STATE_READY) {
                    videoHolder.setOnClickListener(MeredithVideoDetailsActivity.this);
                    progressBar.setVisibility(View.GONE);
                    if (isPlayRequested) {
                        startPlayback();
                    } else {
                        showControls();
                    }

                    // Poster image choice: first the picture variant that best fits the screen
                    // width at 16:9 (e.g. 1080 by 607 on a 1080-pixel screen), then a non-empty
                    // thumbnail URL, otherwise none.
                    String imageUrl = null;
                    if (video.getThumbnailPicture() != null) {
                        imageUrl = video.getThumbnailPicture().getBestImage(screenWidth, screenWidth * 9 / 16).getSourceURL();
                    } else if (video.getThumbnailUrl() != null && !video.getThumbnailUrl().equals("")) {
                        imageUrl = video.getThumbnailUrl();
                    }
                    // Sizes the surface from the model's width and height before the decoder
                    // reports its own size through onVideoSizeChanged.
                    setAspectRatio(video.getWidth(), video.getHeight());
                    if (imageUrl != null) {
                        Picasso.get().load(imageUrl).into(thumbnail);
                    }

                    // Non-members get a disabled seek bar with no max and no listener. Members get
                    // a max equal to the duration in milliseconds, so progress units match player
                    // positions.
                    if (video.isMembersOnly() && !(Boolean) MySeatApiClient.getInstance(MeredithVideoDetailsActivity.this).getMembershipStatus().first) {
                        seekbar.setEnabled(false);
                    } else {
                        seekbar.setEnabled(true);
                        seekbar.setMax((int) player.getDuration());
                        seekbar.setOnSeekBarChangeListener(MeredithVideoDetailsActivity.this);
                    }
                    // Primes the time labels and poster visibility at position zero.
                    onProgressChanged(seekbar, 0, false);
                } else if (playbackState == Player.STATE_ENDED) {
                    playbackEnded = true;
                    duration = player.getDuration();
                    previousDuration = seekAccumulated;
                    seekAccumulated = 0.0;
                    if (video != null && watchReportTask == null && duration > 10) {
                        watchReportTask = new WatchReportTask();
                        watchReportTask.execute();
                    }

                    // Rewinds and plays again, so playback loops; playbackEnded stays true for
                    // later reports.
                    player.seekTo(0);
                    startPlayback();
                }

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // On error the spinner is replaced by a retry button and the player's message is
                // shown in a dialog.
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(view -> retryPlayback(view));

                new AlertDialog.Builder(MeredithVideoDetailsActivity.this).setTitle("Error").setMessage(error.getMessage()).setPositiveButton("OK", null).show();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // The decoded size overrides the model size and drives the choice between portrait
                // and landscape layout.
                videoWidth = videoSize.width;
                videoHeight = videoSize.height;
                updateLayoutForVideoSize();
            }

            // Retry calls prepare again on the same player, reusing the media item already set.
            private void retryPlayback(View view) {
                btnRetry.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                player.prepare();
            }
        });
        player.prepare();
    }

    /**
     * Hides every native player control and the ExoPlayer area first. Non-members on a
     * members-only video get only a thumbnail and the play button, whose click still reaches the
     * membership gate through startPlayback. Everyone else gets the YouTube frame, and the
     * fragment is initialized.
     */
    private void playYouTubeVideo() {
        upperOverlay.setVisibility(View.GONE);
        videoHolder.setVisibility(View.GONE);
        btnFullScreen.setVisibility(View.GONE);
        seekbarHolder.setVisibility(View.GONE);

        if (video.isMembersOnly() && !(Boolean) MySeatApiClient.getInstance(this).getMembershipStatus().first) {
            progressBar.setVisibility(View.GONE);
            btnPlay.setVisibility(View.VISIBLE);
            youTubeThumbnail.setVisibility(View.VISIBLE);
            DrawableTinter.loadVideoThumbnail(video, youTubeThumbnail, this);
        } else {
            btnPlay.setVisibility(View.GONE);
            youTubeFrame.setVisibility(View.VISIBLE);

            YouTubePlayerFragment playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
            // Initialization reports back to onInitializationSuccess or onInitializationFailure on
            // this activity.
            playerFragment.initialize(GameConfig.getThemeName(this), this);
        }
    }

    /**
     * Fixes the surface buffer size. Landscape content gets a height of 9/16 of the screen width
     * and a width that keeps the aspect ratio; other content gets the full screen width and a
     * proportional height. Example on a 1080-pixel screen: 1920x1080 gives 1079x607, and 720x1280
     * gives 1080x1920, since each integer division truncates. updateLayoutForVideoSize returns
     * early on a zero dimension before calling this.
     */
    private void setAspectRatio(int width, int height) {
        final int newWidth;
        final int newHeight;
        if (width > height) {
            newHeight = screenWidth * 9 / 16;
            newWidth = width * newHeight / height;
            surfaceHolder.setFixedSize(newWidth, newHeight);
        } else {
            newWidth = screenWidth;
            newHeight = height * newWidth / width;
            surfaceHolder.setFixedSize(newWidth, newHeight);
        }
    }

    /**
     * Writes the same count to the portrait, landscape and overlay numbers, and picks the plural
     * form of each label from that count.
     */
    private void updateCommentCounts(int numComments) {
        numCommentsLand.setText(StringUtils.formatInt(numComments));
        numCommentsPort.setText(StringUtils.formatInt(numComments));
        numCommentsOverlay.setText(StringUtils.formatInt(numComments));
        lblCommentsPort.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, numComments));
        lblCommentsLand.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, numComments));
        lblCOmmentsOverlay.setText(getResources().getQuantityString(R.plurals.nb_comments_no_num, numComments));
    }

    /**
     * Writes the like count to both layouts and picks each label's plural form from it.
     */
    private void updateLikeCounts(int numLikes) {
        numLikesLand.setText(StringUtils.formatInt(numLikes));
        numLikesPort.setText(StringUtils.formatInt(numLikes));
        lblLikesLand.setText(getResources().getQuantityString(R.plurals.nb_likes_no_num, numLikes));
        lblLikesPort.setText(getResources().getQuantityString(R.plurals.nb_likes_no_num, numLikes));
    }

    /**
     * The frame is shown only when bindVideo enabled the menu and visible is false.
     * enterFullscreenMode passes true and so hides it; exitFullscreenMode passes false and shows
     * it. A layout without the frame is left alone.
     */
    private void setPopupMenuVisible(boolean visible) {
        View frmPopupMenu = findViewById(R.id.frm_popup_menu);
        if (frmPopupMenu != null) {
            if (popupMenuEnabled && !visible) {
                frmPopupMenu.setVisibility(View.VISIBLE);
            } else {
                frmPopupMenu.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Offers login: the positive button opens the login screen and Cancel only dismisses.
     */
    private void showLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Context context = this;
        builder.setTitle("Login").setMessage(getResources().getString(R.string.login_message)).setPositiveButton("Login", (dialog, which) -> startLoginActivity(context, dialog, which)).setNegativeButton("Cancel",
                null);
        builder.create().show();
    }

    /**
     * Cancels running fades first, so their end callbacks cannot hide the views just made visible.
     * The portrait like/comment row and the fullscreen button show only for landscape videos
     * outside fullscreen.
     */
    private void showControls() {
        clearControlAnimations();
        btnPlay.setVisibility(View.VISIBLE);
        seekbarHolder.setVisibility(View.VISIBLE);
        upperOverlay.setVisibility(View.VISIBLE);
        if (!isPortraitVideo && !isFullscreen) {
            portLikeCommentBtns.setVisibility(View.VISIBLE);
            btnFullScreen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets both layouts' like labels and icons to the highlight colour when liked and to white
     * otherwise; each icon is re-tinted from its current drawable.
     */
    private void updateLikeButton(boolean isLiked) {
        if (isLiked) {
            btnLike.setText(getString(R.string.liked));
            btnLike.setTextColor(getResources().getColor(R.color.like_highlight));
            btnLikeLand.setText(getString(R.string.liked));
            btnLikeLand.setTextColor(getResources().getColor(R.color.like_highlight));

            Drawable tintedIcon = DrawableTinter.tint(iconLike.getDrawable(), getResources().getColor(R.color.like_highlight));
            iconLike.setImageDrawable(tintedIcon);
            tintedIcon = DrawableTinter.tint(iconLikeLand.getDrawable(), getResources().getColor(R.color.like_highlight));
            iconLikeLand.setImageDrawable(tintedIcon);
        } else {
            btnLike.setText(getString(R.string.like));
            btnLike.setTextColor(getResources().getColor(R.color.white));
            btnLikeLand.setText(getString(R.string.like));
            btnLikeLand.setTextColor(getResources().getColor(R.color.white));

            Drawable tintedIcon = DrawableTinter.tint(iconLike.getDrawable(), getResources().getColor(R.color.white));
            iconLike.setImageDrawable(tintedIcon);
            tintedIcon = DrawableTinter.tint(iconLikeLand.getDrawable(), getResources().getColor(R.color.white));
            iconLikeLand.setImageDrawable(tintedIcon);
        }
    }

    /**
     * Removes the first comment whose id matches and lowers the video's comment count by one; if
     * none matches, list and count are unchanged.
     */
    private void removeComment(Comment deletedComment) {
        for (int i = 0; i < video.getComments().size(); i++) {
            Comment comment = video.getComments().get(i);
            if (comment.getId() == deletedComment.getId()) {
                video.getComments().remove(i);

                video.setCommentCount(video.getCommentCount() - 1);
                break;
            }
        }
    }

    /**
     * Replaces the first comment with a matching id in place, keeping list order; if none matches,
     * nothing changes.
     */
    private void replaceComment(Comment updatedComment) {
        List<Comment> comments = video.getComments();
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).getId() == updatedComment.getId()) {
                video.getComments().set(i, updatedComment);
                break;
            }
        }
    }

    /**
     * Before clearing, swaps in a listener that does nothing, so the end callback of a cancelled
     * fadeOutView animation no longer sets the view GONE.
     */
    private void clearViewAnimation(View view) {
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.clearAnimation();
        }
    }

    /**
     * Cancels pending or running fades on all four control views.
     */
    private void clearControlAnimations() {
        clearViewAnimation(btnPlay);
        clearViewAnimation(btnFullScreen);
        clearViewAnimation(seekbarHolder);
        clearViewAnimation(upperOverlay);
    }

    /**
     * Fills titles and counts from the model, then sorts the comments newest first in place.
     * Comments with equal timestamps compare as 0 and keep their relative order, since
     * Collections.sort is stable.
     */
    private void bindVideo() {
        messageLand.setText(video.getTitle());
        messagePort.setText(video.getTitle());

        updateLikeCounts(video.getLikeCount());
        updateCommentCounts(video.getCommentCount());

        Collections.sort(video.getComments(), (comment, comment1) -> {
            if (comment.getDatetime().after(comment1.getDatetime())) {
                return -1;
            } else if (comment.getDatetime().before(comment1.getDatetime())) {
                return 1;
            } else {
                return 0;
            }
        });

        // Set up the comment RecyclerView
        commentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the video's comment list and a send callback; the scroll listener gets
        // the "videos/" path, the video and this activity.
        commentRecyclerView.setAdapter(new CommentListAdapter(getLayoutInflater(), video.getComments(), this, view -> onCommentButtonClick(view)));
        commentScrollListener = new CommentsScrollListener(this, "videos/", video, this);
        commentRecyclerView.setOnScrollChangeListener(commentScrollListener);

        // Like state comes from the model, so the buttons match the loaded data.
        hasLiked = video.isHasLiked();
        updateLikeButton(hasLiked);

        // The popup menu is offered only when the layout has the frame and the client has the
        // "videos" category. The button's tag carries the video for TimelinePopupListener.
        if (popupMenuFrame != null) {
            if (MySeatApiClient.getInstance(this).hasCategory("videos")) {
                popupMenuButton.setTag(video);
                popupMenuButton.setOnClickListener(new TimelinePopupListener(this, this));
                popupMenuFrame.setVisibility(View.VISIBLE);
                popupMenuEnabled = true;
            } else {
                popupMenuFrame.setVisibility(View.GONE);
            }
        }
        // Logs a "Video Details" analytics event keyed by video id each time a video is bound.
        HashMap<String, String> props = new HashMap<>();
        props.put("video_id", String.valueOf(video.getId()));
        Analytics.tracker.logEventWithParams("Video Details", props);
    }

    /**
     * Hides the soft keyboard for whichever view has focus; with no focused view, nothing happens.
     */
    protected void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A restored player keeps its own state, so the video is loaded only on a fresh
     * initialization. Which of the two player calls is used depends on isPlayRequested.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        progressBar.setVisibility(View.GONE);
        if (!wasRestored) {
            if (isPlayRequested) {
                youTubePlayer.a(video.getYouTubeId());
            } else {
                youTubePlayer.b(video.getYouTubeId());
            }
        }
    }

    /**
     * Does nothing until the decoder has reported a non-zero size. Then it refreshes screenWidth
     * from the current display, since rotation changes it. Wider-than-tall video counts as
     * landscape and turns on orientation tracking; anything else counts as portrait and switches
     * to the landscape-style layout. The surface is resized last.
     */
    public void updateLayoutForVideoSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (videoHeight == 0 || videoWidth == 0) {
            return;
        } else {
            screenWidth = metrics.widthPixels;

            if (videoWidth > videoHeight) {
                // Landscape video
                port.setVisibility(View.VISIBLE);
                orientationListener.enable();
            } else {
                // Portrait video
                isPortraitVideo = true;
                btnFullScreen.setVisibility(View.GONE);

                // Show the like/comment view and use the landscape layout
                switchToLandscapeLayout();
            }

            setAspectRatio(videoWidth, videoHeight);
        }
    }

    /**
     * Only user-recoverable failures show the library's error dialog; its request code 200 brings
     * onActivityResult back to playYouTubeVideo for another attempt.
     */
    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
        progressBar.setVisibility(View.GONE);
        if (result.isUserRecoverableError()) {
            result.getErrorDialog(this, 200).show();
        }
    }

    /**
     * Slides the overlay down by its own height over 500 ms, hiding the keyboard as it starts and
     * setting the overlay GONE when it ends. Counts are refreshed because likes and comments may
     * have changed while it was open.
     */
    @OnClick(R.id.btn_close_comment_overlay)
    public void closeCommentOverlay() {
        TranslateAnimation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        slideDown.setDuration(500);
        slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                hideKeyboard();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                commentOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        commentOverlay.startAnimation(slideDown);
        updateLikeCounts(video.getLikeCount());
        updateCommentCounts(video.getCommentCount());
    }

    /**
     * Result callback: saves the video to the local timeline store and refreshes the like count
     * and button from it.
     */
    @Override
    public void onItemLoaded(ApiModel item) {
        PrefsStore.saveUpdatedTimelineModel(getApplicationContext(), video);
        updateLikeCounts(video.getLikeCount());
        hasLiked = video.isHasLiked();
        updateLikeButton(hasLiked);
    }

    /**
     * Removes the item from the local timeline store and closes this screen.
     */
    @Override
    public void onItemUpdated(final ApiModel item) {
        PrefsStore.deleteTimelineModel(this, item);
        finish();
    }

    /**
     * Request 113 may return an edited comment, which replaces the stored one and is persisted.
     * Request 200 retries the YouTube player when the video has a non-empty YouTube id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 113) {
            if (data != null) {
                if (data.hasExtra("comment")) {
                    Comment commentData = data.getParcelableExtra("comment");
                    if (commentData != null) {
                        replaceComment(commentData);
                        commentRecyclerView.getAdapter().notifyDataSetChanged();
                        PrefsStore.saveUpdatedTimelineModel(this, video);
                    }
                }
            }
        } else if (requestCode == 200) {
            if (video != null && video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
                playYouTubeVideo();
            }
        }
        // For any request code, a returned user replaces the user object on each of that user's
        // comments; the video is then persisted and the list redrawn.
        if (data != null && data.hasExtra("user")) {
            User updatedUser = data.getParcelableExtra("user");
            for (Comment comment : video.getComments()) {
                if (comment.getUser().getId() == updatedUser.getId()) {
                    comment.setUser(updatedUser);
                }
            }
            PrefsStore.saveUpdatedTimelineModel(this, video);
            commentRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open comment overlay and leaves the screen only when the overlay is
        // hidden.
        if (commentOverlay.getVisibility() == View.VISIBLE) {
            closeCommentOverlay();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fullscreen:

                // Phones lock to landscape: reverse landscape when the sensor angle is between 1
                // and 179 degrees (e.g. 90), normal landscape otherwise (e.g. 270). Tablets keep
                // their orientation and only change layout.
                if (!this.getResources().getBoolean(R.bool.isTablet)) {
                    if (deviceOrientation > 0 && deviceOrientation < 180) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }

                enterFullscreenMode();
                updateLayoutForVideoSize();

                break;
            case R.id.exit_fullscreen:
                // Phones go back to portrait, and the layout is then reset for the new width.
                if (!this.getResources().getBoolean(R.bool.isTablet)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                exitFullscreenMode();
                updateLayoutForVideoSize();
                break;

            case R.id.play:

                // Toggles by the player's actual playing state rather than by isPlayRequested.
                if (player.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }

                break;
            case R.id.video_holder:
                // A tap shows hidden controls and, while playing, fades them after 3.5 s; a tap on
                // visible controls fades them at once.
                if (!areControlsVisible()) {
                    showControls();
                    if (player.isPlaying()) {
                        fadeControls(3500);
                    }
                } else {
                    fadeControls(0);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // YouTube videos keep their layout on rotation. For ExoPlayer videos the layout is
        // recomputed and, on phones, landscape means fullscreen and portrait means normal mode.
        if (video != null && video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
            return;
        } else {
            updateLayoutForVideoSize();

            if (!this.getResources().getBoolean(R.bool.isTablet)) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    enterFullscreenMode();
                } else {
                    exitFullscreenMode();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts in portrait and fullscreen with the action bar hidden, binds the views, then sets
        // fonts, tints and listeners before any video data is known.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_video_details_dark);
        ButterKnife.bind(this);

        // Extras are read directly, so the launching intent must carry a bundle.
        showCommentOnStart = getIntent().getExtras().getBoolean("focus_comment", false);
        SpotifyPlayerFragment playerFragment = new SpotifyPlayerFragment();
        playerFragment.pauseIfPlaying();


        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Drawable tintedIcon = DrawableTinter.tint(popupMenuButton.getDrawable(), getResources().getColor(R.color.theme_primary));
        popupMenuButton.setImageDrawable(tintedIcon);

        // Defaults to autoplay. Opening on the comment overlay cancels it, and a video extra later
        // replaces it with its own autoplay flag.
        isPlayRequested = true;

        if (showCommentOnStart) {
            // At this point video is still null, so this call returns at once; the overlay is
            // shown by the second call after bindVideo.
            showCommentOverlay();
            isPlayRequested = false;
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        tintedIcon = DrawableTinter.tint(iconComment.getDrawable(), getResources().getColor(R.color.white));
        iconComment.setImageDrawable(tintedIcon);

        tintedIcon = DrawableTinter.tint(iconCommentLand.getDrawable(), getResources().getColor(R.color.white));
        iconCommentLand.setImageDrawable(tintedIcon);

        // Two asset typefaces: bold for buttons and numbers, light for labels, titles and times.
        Typeface osLightFace = Typeface.createFromAsset(getAssets(), "fonts/futurabt-book-opentype.otf");
        Typeface osBoldFace = Typeface.createFromAsset(getAssets(), "fonts/futurabt-bold-opentype.otf");

        btnComment.setTypeface(osBoldFace);
        btnCommentLand.setTypeface(osBoldFace);
        btnLike.setTypeface(osBoldFace);
        btnLikeLand.setTypeface(osBoldFace);
        numLikesLand.setTypeface(osBoldFace);
        numLikesPort.setTypeface(osBoldFace);
        numCommentsPort.setTypeface(osBoldFace);
        numCommentsLand.setTypeface(osBoldFace);

        lblLikesLand.setTypeface(osLightFace);
        lblLikesPort.setTypeface(osLightFace);
        lblCommentsPort.setTypeface(osLightFace);
        lblCommentsLand.setTypeface(osLightFace);
        messageLand.setTypeface(osLightFace);
        messagePort.setTypeface(osLightFace);
        timePassed.setTypeface(osLightFace);
        timeLeft.setTypeface(osLightFace);

        exitFullscreen.setOnClickListener(this);
        btnFullScreen.setOnClickListener(this);
        btnPlay.setOnClickListener(this);

        // Only the left compound drawable of the retry button is tinted and put back.
        Drawable drawable[] = btnRetry.getCompoundDrawables();
        tintedIcon = DrawableTinter.tint(drawable[0], getResources().getColor(R.color.theme_primary));

        btnRetry.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);

        // Controls stay hidden until the player reports ready.
        hideControls();
        // Until the first reading, lastOrientation is -1 and the reading is only stored. After
        // that, a change of at least 45 degrees (e.g. 10 to 60) lets rotation follow the sensor.
        // Differences of 315 or more are ignored because they are small turns across 0, e.g. 350
        // to 10 gives 340. The listener is enabled only for landscape videos, in
        // updateLayoutForVideoSize.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                deviceOrientation = orientation;
                int orientationDiff = Math.abs(lastOrientation - orientation);
                if (orientationDiff >= 45 && orientationDiff < 315 && lastOrientation != -1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    lastOrientation = orientation;
                } else if (lastOrientation == -1) {
                    lastOrientation = orientation;
                }
            }
        };

        updateLikeButton(false);
        sourceLoadStarted = false;

        // A parcelable video is bound immediately; otherwise surfaceCreated loads it by video_id.
        if (getIntent().hasExtra("video")) {
            video = getIntent().getExtras().getParcelable("video");
            isPlayRequested = getIntent().getBooleanExtra("autoplay", false);

            if (video != null) {
                bindVideo();
                if (showCommentOnStart) {
                    showCommentOverlay();
                }
            }
        }

        // The player is built before the surface callback is registered, since surfaceCreated
        // hands the holder to it and may start preparation.
        player = new SimpleExoPlayer.Builder(this).build();
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);


        // Reopens an overlay that was open before recreation, without the slide animation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("show_overlay", false)) {
            commentOverlay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops orientation callbacks and cancels any pending fetch so its result does not reach
        // this destroyed activity.
        orientationListener.disable();

        if (videoLoadTask != null) {
            videoLoadTask.cancel(true);
            videoLoadTask = null;
        }
    }

    @OnClick({R.id.btnLike, R.id.btnLikeLand})
    public void onLikeBtnClick() {
        // Ignored until a video is bound. Logged-in users start a like toggle unless one is
        // already running, so rapid taps do not send overlapping requests; others get the login
        // dialog.
        if (video == null) {
            return;
        }

        if (MySeatApiClient.getInstance(this).isLoggedIn()) {
            if (likeTask == null || likeTask.getStatus() != AsyncTask.Status.RUNNING) {
                likeTask = new LikeToggleTask(this, video, this);
                likeTask.execute();
            }
        } else {
            showLoginDialog();
        }

    }

    @Override
    public void onPause() {
        // Always pauses a playing video. Only when the activity is finishing does it stop polling,
        // take the current position as the watched duration for one report over 10 ms, and release
        // the player.
        if (player != null) {
            if (player.isPlaying()) {
                pausePlayback();
            }

            if (isFinishing()) {
                handler.removeCallbacks(progressUpdater);

                duration = player.getCurrentPosition();
                previousDuration = seekAccumulated;
                if (video != null && watchReportTask == null && duration > 10) {
                    watchReportTask = new WatchReportTask();
                    watchReportTask.execute();
                }


                player.release();
            }
        }
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Labels show elapsed time and remaining time as a negative value; at 5000 of 65000 ms
        // they read " 0:05" and "-1:00". When the third argument is true, the change came from a
        // user drag and the player seeks to the new value in milliseconds. The poster shows only
        // at or before position zero while paused.
        timePassed.setText(formatTime(player.getCurrentPosition()));
        timeLeft.setText(formatTime(player.getCurrentPosition() - player.getDuration()));

        if (b) {
            player.seekTo((long) i);
            playbackPosition = (long) i;

        }
        if (player.getCurrentPosition() <= 0 && !player.isPlaying()) {
            thumbnail.setVisibility(View.VISIBLE);
        } else {
            thumbnail.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so onCreate can reopen the comment overlay after recreation.
        outState.putBoolean("show_overlay", commentOverlay.getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Marks a drag, stores the start position for the seek total, cancels fades, and hides the
        // play button so it does not cover the drag.
        isTrackingTouch = true;
        userSeeking = true;
        seekStartMillis = player.getCurrentPosition();
        clearControlAnimations();
        btnPlay.setVisibility(View.GONE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Turns the start position into start minus end (20000 to 50000 gives -30000) and adds it
        // to the running seek total. Then it restores the play button and, while playing, fades
        // the controls after 3.5 s.
        isTrackingTouch = false;
        seekStartMillis -= player.getCurrentPosition();
        seekAccumulated += seekStartMillis;
        btnPlay.setVisibility(View.VISIBLE);
        if (player.isPlaying()) {
            fadeControls(3500);
        }
    }

    public void postComment() {
        // Only logged-in users can post. The text is taken trimmed from the adapter, empty text
        // gets a toast, and a new task starts only when none is running.
        if (MySeatApiClient.getInstance(this).isLoggedIn()) {
            if (!((CommentListAdapter) commentRecyclerView.getAdapter()).trimCommentText().equals("")) {
                if (commentTask == null || commentTask.getStatus() != AsyncTask.Status.RUNNING) {
                    commentTask = new AddCommentTask(this, this, video, ((CommentListAdapter) commentRecyclerView.getAdapter()).trimCommentText());
                    commentTask.execute();
                }
            } else {
                Toast.makeText(this, "You didn't write anything!", Toast.LENGTH_SHORT).show();
            }
        } else {
            showLoginDialog();
        }
    }

    @Override
    public void onPostUpdated(ApiModel item) {
        // Persists the video and redraws the list after a post changes.
        PrefsStore.saveUpdatedTimelineModel(this, video);
        commentRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @OnClick({R.id.comment_button, R.id.comment_button_land})
    public void showCommentOverlay() {
        // Ignored until a video is bound. The overlay is made visible before the slide-up starts,
        // so the animation has something to draw as it rises from one full height below.
        if (video == null) {
            return;
        }

        TranslateAnimation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        slideUp.setDuration(500);
        slideUp.setInterpolator(new AccelerateDecelerateInterpolator());
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {
                commentOverlay.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {

            }
        });
        commentOverlay.setVisibility(View.VISIBLE);
        commentOverlay.startAnimation(slideUp);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Refreshes screenWidth and attaches the surface. A bound video goes to the YouTube player
        // or, once only, to preparePlayer; without one, a video_id extra starts a single fetch
        // with autoplay off.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;

        player.setVideoSurfaceHolder(this.surfaceHolder);

        if (video != null) {
            if (video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
                playYouTubeVideo();
            } else {
                if (!sourceLoadStarted) {
                    sourceLoadStarted = true;
                    preparePlayer();
                }
            }
        } else if (getIntent().hasExtra("video_id")) {
            long videoId = getIntent().getLongExtra("video_id", -1);
            isPlayRequested = false;
            if (videoLoadTask == null) {
                videoLoadTask = new VideoLoadTask();
                videoLoadTask.execute(videoId);
            }
        }
    }

    @Override
    public void onCommentAppended(ApiModel item) {
        ((CommentListAdapter) commentRecyclerView.getAdapter()).setCommentText("");
        hideKeyboard();
        PrefsStore.saveUpdatedTimelineModel(this, video);
        updateCommentCounts(video.getCommentCount());
        commentRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public void handleCommentDeletedResult(int resultCode, Intent data) {
        // Handles result code 114 carrying a deletedComment extra: removes the comment locally,
        // redraws, updates the counts and persists; anything else is ignored.
        if (resultCode == 114 && data != null) {
            if (data.hasExtra("deletedComment")) {
                Comment deletedComment = data.getParcelableExtra("deletedComment");
                removeComment(deletedComment);
                commentRecyclerView.getAdapter().notifyDataSetChanged();
                updateCommentCounts(video.getCommentCount());
                PrefsStore.saveUpdatedTimelineModel(this, video);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    public void enterFullscreenMode() {
        // Marks fullscreen, hides the popup menu, and swaps the fullscreen button for the exit
        // button, cancelling any fade on it first. Then it moves to the landscape layout and hides
        // the sliding menu.
        isFullscreen = true;
        setPopupMenuVisible(true);

        exitFullscreen.setVisibility(View.VISIBLE);
        clearViewAnimation(btnFullScreen);
        if (btnFullScreen.getVisibility() == View.VISIBLE) {
            btnFullScreen.setVisibility(View.GONE);
        }
        switchToLandscapeLayout();
        hideSlidingMenu();
    }

    public void exitFullscreenMode() {
        // Restores the portrait layout. For landscape videos the fullscreen button comes back,
        // fading after 2 s if playing, together with the divider and the portrait like/comment
        // row; portrait videos keep those hidden. The sliding menu is shown again.
        isFullscreen = false;
        setPopupMenuVisible(false);
        port.setVisibility(View.VISIBLE);
        landLikeCommentBtns.setVisibility(View.GONE);
        upperOverlayText.setVisibility(View.GONE);
        exitFullscreen.setVisibility(View.GONE);

        if (!isPortraitVideo) {
            if (btnFullScreen.getVisibility() == View.GONE) {
                btnFullScreen.setVisibility(View.VISIBLE);
                if (player.isPlaying()) {
                    fadeOutView(btnFullScreen, 2000);
                }
            }

            horizontalLine.setVisibility(View.VISIBLE);
            portLikeCommentBtns.setVisibility(View.VISIBLE);
        }

        showSlidingMenu();
    }

    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onDataRefreshed() {

    }

    // Inner classes
    private class VideoLoadTask extends AsyncTask<Long, Void, Video> {

        /**
         * Error from the last fetch, checked in onPostExecute; videoId is kept so retryLoad can
         * fetch the same id.
         */
        private MySeatApiException apiException;
        private long videoId;

        /**
         * Fetches the video with its comments on a background thread; on an API error it returns
         * null and records the exception.
         */
        @Override
        protected Video doInBackground(Long... args) {
            videoId = args[0];
            Video video = null;

            try {
                video = MySeatApiClient.getInstance(MeredithVideoDetailsActivity.this).getVideoWithComments(videoId, 25);
            } catch (MySeatApiException e) {
                e.printStackTrace();
                apiException = e;
            }

            return video;
        }

        @Override
        protected void onPostExecute(Video video) {
            // Clears the task field so a later surfaceCreated may start another fetch. On error a
            // retry button and a dialog appear. On success the video is bound and played as in
            // surfaceCreated, with the same once-only preparePlayer guard.
            videoLoadTask = null;

            if (apiException != null) {
                progressBar.setVisibility(View.GONE);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(view -> retryLoad(view));

                new AlertDialog.Builder(MeredithVideoDetailsActivity.this).setTitle("Error").setMessage(apiException.getMessage()).setPositiveButton("OK", null).show();
            } else if (video != null) {
                MeredithVideoDetailsActivity.this.video = video;
                bindVideo();
                if (MeredithVideoDetailsActivity.this.video.getYouTubeId() != null && !MeredithVideoDetailsActivity.this.video.getYouTubeId().equals("")) {
                    playYouTubeVideo();
                } else {
                    if (!sourceLoadStarted) {
                        sourceLoadStarted = true;
                        preparePlayer();
                    }
                }
            }
        }

        /**
         * Hides retry, shows the spinner, and fetches the same id again.
         */
        private void retryLoad(View view) {
            btnRetry.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            videoLoadTask = new VideoLoadTask();
            videoLoadTask.execute(videoId);
        }
    }

    /**
     * Reports watch time in seconds. Without seeks, watched and total are both duration / 1000,
     * sent with the ended flag. After seeks the watched time adds the seek total: duration 60000
     * with previousDuration -30000 gives 30 watched of 60, and completion is sent as false.
     */
    private class WatchReportTask extends AsyncTask<Void, Void, Video> {
        @Override
        protected Video doInBackground(Void... args) {
            // Clears the field first so a later end of playback or pause can start another report.
            watchReportTask = null;
            try {
                MySeatApiClient client = MySeatApiClient.getInstanceWithTask(MeredithVideoDetailsActivity.this, this);

                if (!userSeeking) {
                    client.recordVideoView(duration / 1000, duration / 1000, playbackEnded, video, MeredithVideoDetailsActivity.this);
                } else {
                    client.recordVideoView((duration + previousDuration) / 1000, duration / 1000, false, video, MeredithVideoDetailsActivity.this);
                }
            } catch (MySeatApiException e) {
                e.printStackTrace();
            }

            return null;
        }
    }
}
