/*
 * Finds the video details screen's views in the inflated layout, stores them in
 * MeredithVideoDetailsActivity's fields, and wires five clickable views to its like, show-comments
 * and close-comments methods. Portrait and landscape each have their own like and comment buttons,
 * and both buttons of a pair call the same activity method. The constructor binds everything up
 * front. unbind reverses it once and stops the listeners from holding on to the activity.
 */
package com.veltavo.android.media;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.android.ui.CommentOverlay;
import com.veltavo.gherbo.R;

/**
 * Holds the activity until unbind, plus one reference to each view that got a click listener so
 * those listeners can be removed later.
 */
public class MeredithVideoDetailsActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbound, so a second unbind throws.
   */
  private MeredithVideoDetailsActivity target;

  /**
   * btnLike is also bound as an activity field, but unbind nulls that field before clearing
   * listeners, so unbind uses this copy.
   */
  private View btnLikeClickView;

  private View btnLikeLandClickView;

  private View commentButtonClickView;

  private View commentButtonLandClickView;

  /**
   * The close button has no activity field, so this is the only reference to it.
   */
  private View btnCloseCommentOverlayClickView;

  public MeredithVideoDetailsActivity_ViewBinding(MeredithVideoDetailsActivity target, View source) {
    this.target = target;

    View view;
    // Every lookup is required. A layout without one of these ids, or with a view of a different
    // class, makes the constructor throw IllegalStateException naming the field from the quoted
    // text.
    target.surfaceView = Utils.findRequiredViewAsType(source, R.id.surface_view, "field 'surfaceView'", SurfaceView.class);
    target.btnPlay = Utils.findRequiredViewAsType(source, R.id.play, "field 'btnPlay'", ImageView.class);
    target.seekbarHolder = Utils.findRequiredViewAsType(source, R.id.seekbarHolder, "field 'seekbarHolder'", ViewGroup.class);
    target.seekbar = Utils.findRequiredViewAsType(source, R.id.seekbar, "field 'seekbar'", SeekBar.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    target.timePassed = Utils.findRequiredViewAsType(source, R.id.time_passed, "field 'timePassed'", TextView.class);
    target.timeLeft = Utils.findRequiredViewAsType(source, R.id.time_left, "field 'timeLeft'", TextView.class);
    target.exitFullscreen = Utils.findRequiredViewAsType(source, R.id.exit_fullscreen, "field 'exitFullscreen'", ViewGroup.class);
    target.btnFullScreen = Utils.findRequiredViewAsType(source, R.id.fullscreen, "field 'btnFullScreen'", ViewGroup.class);
    target.thumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'thumbnail'", ImageView.class);
    // The ids ending in _land and _port are all required, so a single layout must hold both sets.
    target.numCommentsLand = Utils.findRequiredViewAsType(source, R.id.total_comments_land, "field 'numCommentsLand'", TextView.class);
    target.btnCommentLand = Utils.findRequiredViewAsType(source, R.id.comment_button_land, "field 'btnCommentLand'", TextView.class);
    target.btnLikeLand = Utils.findRequiredViewAsType(source, R.id.btnLikeLand, "field 'btnLikeLand'", TextView.class);
    target.iconCommentLand = Utils.findRequiredViewAsType(source, R.id.comment_icon_land, "field 'iconCommentLand'", ImageView.class);
    target.iconLikeLand = Utils.findRequiredViewAsType(source, R.id.btnLikeLand_icon, "field 'iconLikeLand'", ImageView.class);
    target.landLikeCommentBtns = Utils.findRequiredViewAsType(source, R.id.buttons_holder_land, "field 'landLikeCommentBtns'", ViewGroup.class);
    target.numCommentsOverlay = Utils.findRequiredViewAsType(source, R.id.comment_num_total, "field 'numCommentsOverlay'", TextView.class);
    target.numCommentsPort = Utils.findRequiredViewAsType(source, R.id.total_comments_port, "field 'numCommentsPort'", TextView.class);
    target.numLikesPort = Utils.findRequiredViewAsType(source, R.id.total_likes_port, "field 'numLikesPort'", TextView.class);
    target.numLikesLand = Utils.findRequiredViewAsType(source, R.id.total_likes_land, "field 'numLikesLand'", TextView.class);
    target.messageLand = Utils.findRequiredViewAsType(source, R.id.message_land, "field 'messageLand'", TextView.class);
    target.messagePort = Utils.findRequiredViewAsType(source, R.id.message_port, "field 'messagePort'", TextView.class);
    target.iconComment = Utils.findRequiredViewAsType(source, R.id.comment_icon, "field 'iconComment'", ImageView.class);
    target.iconLike = Utils.findRequiredViewAsType(source, R.id.btnLike_icon, "field 'iconLike'", ImageView.class);
    target.btnLike = Utils.findRequiredViewAsType(source, R.id.btnLike, "field 'btnLike'", TextView.class);
    target.btnComment = Utils.findRequiredViewAsType(source, R.id.comment_button, "field 'btnComment'", TextView.class);
    target.videoHolder = Utils.findRequiredViewAsType(source, R.id.video_holder, "field 'videoHolder'", ViewGroup.class);
    // CommentOverlay is a class of this app; the cast checks that comment_overlay is one.
    target.commentOverlay = Utils.findRequiredViewAsType(source, R.id.comment_overlay, "field 'commentOverlay'", CommentOverlay.class);
    target.lblCommentsLand = Utils.findRequiredViewAsType(source, R.id.lblCommentsLand, "field 'lblCommentsLand'", TextView.class);
    target.upperOverlay = Utils.findRequiredViewAsType(source, R.id.videoUpperOverlay, "field 'upperOverlay'", ViewGroup.class);
    target.commentRecyclerView = Utils.findRequiredViewAsType(source, R.id.comment_scroll_view, "field 'commentRecyclerView'", RecyclerView.class);
    target.lblCommentsPort = Utils.findRequiredViewAsType(source, R.id.comment_count, "field 'lblCommentsPort'", TextView.class);
    target.lblCOmmentsOverlay = Utils.findRequiredViewAsType(source, R.id.comments_total_overlay, "field 'lblCOmmentsOverlay'", TextView.class);
    target.lblLikesLand = Utils.findRequiredViewAsType(source, R.id.lblLikesLand, "field 'lblLikesLand'", TextView.class);
    target.lblLikesPort = Utils.findRequiredViewAsType(source, R.id.lblLikesPort, "field 'lblLikesPort'", TextView.class);
    // Bound as a plain View, so any view type with these ids is accepted.
    target.horizontalLine = Utils.findRequiredView(source, R.id.horiz_line, "field 'horizontalLine'");
    target.youTubeFrame = Utils.findRequiredView(source, R.id.youtube_frame, "field 'youTubeFrame'");
    target.youTubeThumbnail = Utils.findRequiredViewAsType(source, R.id.youtube_page_preview, "field 'youTubeThumbnail'", ImageView.class);
    target.btnRetry = Utils.findRequiredViewAsType(source, R.id.btn_retry, "field 'btnRetry'", Button.class);
    target.popupMenuFrame = Utils.findRequiredView(source, R.id.frm_popup_menu, "field 'popupMenuFrame'");
    target.popupMenuButton = Utils.findRequiredViewAsType(source, R.id.btn_popup_menu, "field 'popupMenuButton'", ImageButton.class);
    target.upperOverlayText = Utils.findRequiredViewAsType(source, R.id.upperOverlayText, "field 'upperOverlayText'", ViewGroup.class);
    target.port = Utils.findRequiredViewAsType(source, R.id.portrait, "field 'port'", ViewGroup.class);
    target.portLikeCommentBtns = Utils.findRequiredViewAsType(source, R.id.buttons_holder_port, "field 'portLikeCommentBtns'", ViewGroup.class);
    // The same btnLike view found for the field above is looked up again for its click. Only the
    // method name appears in this error text.
    view = Utils.findRequiredView(source, R.id.btnLike, "method 'onLikeBtnClick'");
    btnLikeClickView = view;
    // The listener captures the constructor parameter, so it keeps calling the activity until
    // unbind clears it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLikeBtnClick();
      }
    });
    // The landscape like button does the same as the portrait one, so onLikeBtnClick has to work
    // from either orientation.
    view = Utils.findRequiredView(source, R.id.btnLikeLand, "method 'onLikeBtnClick'");
    btnLikeLandClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLikeBtnClick();
      }
    });
    // Both comment buttons open the same overlay through showCommentOverlay.
    view = Utils.findRequiredView(source, R.id.comment_button, "method 'showCommentOverlay'");
    commentButtonClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showCommentOverlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_button_land, "method 'showCommentOverlay'");
    commentButtonLandClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showCommentOverlay();
      }
    });
    // Only this button calls closeCommentOverlay; nothing else bound here hides the overlay.
    view = Utils.findRequiredView(source, R.id.btn_close_comment_overlay, "method 'closeCommentOverlay'");
    btnCloseCommentOverlayClickView = view;
    // DebouncingOnClickListener drops a repeat tap that lands before clicks are re-enabled, so one
    // tap calls the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeCommentOverlay();
      }
    });
  }

  @Override
  public void unbind() {
    MeredithVideoDetailsActivity target = this.target;
    // Catches a double unbind. Without this check, a second call would go on to assign the fields
    // below through a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so the check above fires on every later call.
    this.target = null;

    // The activity's fields are emptied so no bound view stays reachable through it after unbind.
    target.surfaceView = null;
    target.btnPlay = null;
    target.seekbarHolder = null;
    target.seekbar = null;
    target.progressBar = null;
    target.timePassed = null;
    target.timeLeft = null;
    target.exitFullscreen = null;
    target.btnFullScreen = null;
    target.thumbnail = null;
    target.numCommentsLand = null;
    target.btnCommentLand = null;
    target.btnLikeLand = null;
    target.iconCommentLand = null;
    target.iconLikeLand = null;
    target.landLikeCommentBtns = null;
    target.numCommentsOverlay = null;
    target.numCommentsPort = null;
    target.numLikesPort = null;
    target.numLikesLand = null;
    target.messageLand = null;
    target.messagePort = null;
    target.iconComment = null;
    target.iconLike = null;
    target.btnLike = null;
    target.btnComment = null;
    target.videoHolder = null;
    target.commentOverlay = null;
    target.lblCommentsLand = null;
    target.upperOverlay = null;
    target.commentRecyclerView = null;
    target.lblCommentsPort = null;
    target.lblCOmmentsOverlay = null;
    target.lblLikesLand = null;
    target.lblLikesPort = null;
    target.horizontalLine = null;
    target.youTubeFrame = null;
    target.youTubeThumbnail = null;
    target.btnRetry = null;
    target.popupMenuFrame = null;
    target.popupMenuButton = null;
    target.upperOverlayText = null;
    target.port = null;
    target.portLikeCommentBtns = null;

    // The click views are read from this binding's own fields, which nulling the activity's fields
    // above leaves intact. Removing the listeners drops the activity they captured.
    btnLikeClickView.setOnClickListener(null);
    btnLikeClickView = null;
    btnLikeLandClickView.setOnClickListener(null);
    btnLikeLandClickView = null;
    commentButtonClickView.setOnClickListener(null);
    commentButtonClickView = null;
    commentButtonLandClickView.setOnClickListener(null);
    commentButtonLandClickView = null;
    // The close button has no field on the activity, so this is the only place its listener is
    // removed.
    btnCloseCommentOverlayClickView.setOnClickListener(null);
    btnCloseCommentOverlayClickView = null;
  }
}
