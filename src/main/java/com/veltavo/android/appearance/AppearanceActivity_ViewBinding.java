/*
 * Binds the views of an AppearanceActivity layout to its fields and wires its buttons' clicks to
 * the activity's handler methods, then undoes both in unbind. The constructor looks up every view
 * under the given source view. It assigns plain views straight into the target's fields and keeps
 * each clickable button in a private field here so unbind can later detach its listener. Two
 * add-to-calendar buttons are optional and both call the same handler. The constructor must run
 * before unbind, and unbind may run only once per instance.
 */
package com.veltavo.android.appearance;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.android.ui.CommentOverlay;
import com.veltavo.android.ui.RoundedLinearLayout;
import com.veltavo.gherbo.R;

public class AppearanceActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, and that null is how a second unbind call is
   * detected.
   */
  private AppearanceActivity target;

  /**
   * Button views are kept here only so unbind can remove the click listeners the constructor set.
   */
  private View btnBackView;

  private View btnOpenCommentsView;

  private View btnCloseCommentOverlayView;

  private View btnLikeView;

  private View btnAddToCalendarView;

  /**
   * Stays null when the layout has no btn_add_to_calendar2 view, which unbind checks before
   * clearing it.
   */
  private View btnAddToCalendar2View;

  private View btnViewOnGoogleMapsView;

  public AppearanceActivity_ViewBinding(AppearanceActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType call throws if the id is absent under source or the view is not
    // of the given class. A layout missing one of these ids therefore fails at bind time, not
    // later through a null field. The quoted text names the field in that error.
    target.image = Utils.findRequiredViewAsType(source, R.id.image, "field 'image'", ImageView.class);
    target.numLikes = Utils.findRequiredViewAsType(source, R.id.num_likes, "field 'numLikes'", TextView.class);
    target.lblLikes = Utils.findRequiredViewAsType(source, R.id.label_likes, "field 'lblLikes'", TextView.class);
    target.numComments = Utils.findRequiredViewAsType(source, R.id.num_comments, "field 'numComments'", TextView.class);
    target.lblComments = Utils.findRequiredViewAsType(source, R.id.label_comments, "field 'lblComments'", TextView.class);
    target.lblCommentsDetails = Utils.findRequiredViewAsType(source, R.id.comment_label_noclick, "field 'lblCommentsDetails'", TextView.class);
    target.numCommentsDetails = Utils.findRequiredViewAsType(source, R.id.num_comments_noclick, "field 'numCommentsDetails'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, butterknife.R.id.title, "field 'title'", TextView.class);
    target.venue = Utils.findRequiredViewAsType(source, R.id.venue, "field 'venue'", TextView.class);
    target.dateRange = Utils.findRequiredViewAsType(source, R.id.date_range, "field 'dateRange'", TextView.class);
    target.galleryItemsView = Utils.findRequiredViewAsType(source, R.id.gallery_items, "field 'galleryItemsView'", RecyclerView.class);
    target.numCommentsOverlay = Utils.findRequiredViewAsType(source, R.id.num_comments_overlay, "field 'numCommentsOverlay'", TextView.class);
    target.labelCommentsOverlay = Utils.findRequiredViewAsType(source, R.id.lbl_comments_overlay, "field 'labelCommentsOverlay'", TextView.class);
    target.commentOverlay = Utils.findRequiredViewAsType(source, R.id.comment_overlay, "field 'commentOverlay'", CommentOverlay.class);
    target.commentList = Utils.findRequiredViewAsType(source, R.id.comment_list_not_overlay, "field 'commentList'", LinearLayout.class);
    target.commentOverlayRecyclerView = Utils.findRequiredViewAsType(source, R.id.comment_list, "field 'commentOverlayRecyclerView'", RecyclerView.class);
    target.likeIcon = Utils.findRequiredViewAsType(source, R.id.like_icon, "field 'likeIcon'", ImageView.class);
    // mapContainer and appearanceView are bound as plain View, so no class check applies to them.
    target.mapContainer = Utils.findRequiredView(source, R.id.map_container, "field 'mapContainer'");
    target.appearanceView = Utils.findRequiredView(source, R.id.appearance, "field 'appearanceView'");
    target.roundedContainer = Utils.findRequiredViewAsType(source, R.id.rounded_container, "field 'roundedContainer'", RoundedLinearLayout.class);
    // The reused local view holds each button only until it is stored in its field and given a
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'btnBackClick'");
    btnBackView = view;
    // DebouncingOnClickListener drops further clicks that arrive before it re-enables itself, so a
    // quick double tap on back calls btnBackClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnBackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_open_comments, "method 'showCommentOverlay'");
    btnOpenCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showCommentOverlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_close_comment_overlay, "method 'closeCommentOverlay'");
    btnCloseCommentOverlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeCommentOverlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_like, "method 'btnLikeClick'");
    btnLikeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnLikeClick();
      }
    });
    // Plain findViewById returns null instead of throwing, so this button is optional. When it is
    // absent, no listener is set and the field stays null.
    view = source.findViewById(R.id.btn_add_to_calendar);
    if (view != null) {
      btnAddToCalendarView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.btnAddToCalendarClick();
        }
      });
    }
    // This button gets the same optional handling, and both calendar buttons route to
    // btnAddToCalendarClick, so either one in the layout gives the same action.
    view = source.findViewById(R.id.btn_add_to_calendar2);
    if (view != null) {
      btnAddToCalendar2View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.btnAddToCalendarClick();
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btn_view_on_google_maps, "method 'btnViewOnGoogleMapsClick'");
    btnViewOnGoogleMapsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.btnViewOnGoogleMapsClick();
      }
    });
  }

  @Override
  public void unbind() {
    AppearanceActivity target = this.target;
    // A second unbind finds target already null and throws, instead of calling setOnClickListener
    // on button fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's view fields drops its references to the bound view tree.
    target.image = null;
    target.numLikes = null;
    target.lblLikes = null;
    target.numComments = null;
    target.lblComments = null;
    target.lblCommentsDetails = null;
    target.numCommentsDetails = null;
    target.title = null;
    target.venue = null;
    target.dateRange = null;
    target.galleryItemsView = null;
    target.numCommentsOverlay = null;
    target.labelCommentsOverlay = null;
    target.commentOverlay = null;
    target.commentList = null;
    target.commentOverlayRecyclerView = null;
    target.likeIcon = null;
    target.mapContainer = null;
    target.appearanceView = null;
    target.roundedContainer = null;

    // Each anonymous listener captures target, so removing it breaks the link from the button back
    // to the activity.
    btnBackView.setOnClickListener(null);
    btnBackView = null;
    btnOpenCommentsView.setOnClickListener(null);
    btnOpenCommentsView = null;
    btnCloseCommentOverlayView.setOnClickListener(null);
    btnCloseCommentOverlayView = null;
    btnLikeView.setOnClickListener(null);
    btnLikeView = null;
    // The optional calendar buttons are cleared only if the constructor found them.
    if (btnAddToCalendarView != null) {
      btnAddToCalendarView.setOnClickListener(null);
      btnAddToCalendarView = null;
    }
    if (btnAddToCalendar2View != null) {
      btnAddToCalendar2View.setOnClickListener(null);
      btnAddToCalendar2View = null;
    }
    btnViewOnGoogleMapsView.setOnClickListener(null);
    btnViewOnGoogleMapsView = null;
  }
}
