/*
 * Connects a SlidingMenuFragment to the views of its inflated layout, and later disconnects them.
 * The constructor looks up each view id in the source view and stores most of the views in the
 * fragment's fields. It gives each clickable view a listener that calls the matching fragment
 * method, and also keeps that view in a private field of its own. unbind clears the fragment's
 * fields and removes those listeners, using the private fields to reach the views. Construct once
 * per inflated layout and call unbind at most once afterwards.
 */
package com.veltavo.android.menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.veltavo.gherbo.R;

public class SlidingMenuFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound; unbind sets it to null, which is how a second unbind call is detected.
   */
  private SlidingMenuFragment target;

  /**
   * Each view* field keeps a clickable view so unbind can remove its listener even after the
   * fragment's own fields are cleared.
   */
  private View viewBtnBack;

  private View viewBtnEventsAndTimeline;

  private View viewBtnLoginSignup;

  private View viewBtnLogout;

  private View viewBtnGallery;

  private View viewBtnShop;

  private View viewBtnVideos;

  private View viewMenuDownArrows;

  private View viewMenuUpArrows;

  private View viewBtnProfile;

  private View viewBtnFeedback;

  private View viewBtnTerms;

  private View viewBtnPrivacyPolicy;

  /**
   * The more button has no fragment field, so this is the only reference the binding holds to it.
   */
  private View viewBtnMore;

  /**
   * Any missing id makes findRequiredView throw at once, with an error naming the field or method
   * from its description string. The layout must therefore contain every id used here, and a bad
   * layout fails the whole binding rather than leaving some fields null.
   */
  public SlidingMenuFragment_ViewBinding(final SlidingMenuFragment target, View source) {
    this.target = target;

    View view;
    // Container views are bound as plain View, with no cast and no click handler.
    target.mainMenu = Utils.findRequiredView(source, R.id.main_menu, "field 'mainMenu'");
    target.moreMenu = Utils.findRequiredView(source, R.id.more_menu, "field 'moreMenu'");
    // Each clickable view goes through the same four steps: find it, cast it to the field's type,
    // remember it for unbind, then attach a listener.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'btnBack' and method 'btnBackClick'");
    // castView checks that the found view is a TextView; a different widget type in the layout
    // throws here, and the error names the field.
    target.btnBack = Utils.castView(view, R.id.btn_back, "field 'btnBack'", TextView.class);
    viewBtnBack = view;
    // DebouncingOnClickListener filters rapid repeat taps before doClick runs. The anonymous
    // listener captures target, so the view refers to the fragment until unbind removes the
    // listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBackClick();
      }
    });
    target.slideDownMenu = Utils.findRequiredView(source, R.id.slide_down_menu, "field 'slideDownMenu'");
    view = Utils.findRequiredView(source, R.id.btn_events_and_timeline, "field 'btnEventsAndTimeline' and method 'btnEventsAndTimelineClick'");
    target.btnEventsAndTimeline = Utils.castView(view, R.id.btn_events_and_timeline, "field 'btnEventsAndTimeline'", TextView.class);
    viewBtnEventsAndTimeline = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnEventsAndTimelineClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_login_signup, "field 'btnLoginSignup' and method 'btnLoginSignupClick'");
    target.btnLoginSignup = Utils.castView(view, R.id.btn_login_signup, "field 'btnLoginSignup'", TextView.class);
    viewBtnLoginSignup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnLoginSignupClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_logout, "field 'btnLogout' and method 'btnLogoutClick'");
    target.btnLogout = Utils.castView(view, R.id.btn_logout, "field 'btnLogout'", TextView.class);
    viewBtnLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnLogoutClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_gallery, "field 'btnGallery' and method 'btnGalleryClick'");
    target.btnGallery = Utils.castView(view, R.id.btn_gallery, "field 'btnGallery'", TextView.class);
    viewBtnGallery = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnGalleryClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_shop, "field 'btnShop' and method 'btnShopClick'");
    target.btnShop = Utils.castView(view, R.id.btn_shop, "field 'btnShop'", TextView.class);
    viewBtnShop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnShopClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_videos, "field 'btnVideos' and method 'btnVideosClick'");
    target.btnVideos = Utils.castView(view, R.id.btn_videos, "field 'btnVideos'", TextView.class);
    viewBtnVideos = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnVideosClick();
      }
    });
    // The arrow images drive the menu: the down arrows call showMenuAnimated and the up arrows
    // call hideMenuAnimated.
    view = Utils.findRequiredView(source, R.id.menu_down_arrows, "field 'menuDownArrows' and method 'showMenuAnimated'");
    // Cast to ImageView rather than TextView, matching the field type.
    target.menuDownArrows = Utils.castView(view, R.id.menu_down_arrows, "field 'menuDownArrows'", ImageView.class);
    viewMenuDownArrows = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMenuAnimated();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_up_arrows, "field 'menuUpArrows' and method 'hideMenuAnimated'");
    target.menuUpArrows = Utils.castView(view, R.id.menu_up_arrows, "field 'menuUpArrows'", ImageView.class);
    viewMenuUpArrows = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.hideMenuAnimated();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile, "field 'btnProfile' and method 'btnProfileClick'");
    target.btnProfile = Utils.castView(view, R.id.btn_profile, "field 'btnProfile'", TextView.class);
    viewBtnProfile = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnProfileClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_feedback, "field 'btnFeedback' and method 'btnFeedbackClick'");
    target.btnFeedback = Utils.castView(view, R.id.btn_feedback, "field 'btnFeedback'", TextView.class);
    viewBtnFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFeedbackClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_terms, "field 'btnTerms' and method 'btnTermsClick'");
    target.btnTerms = Utils.castView(view, R.id.btn_terms, "field 'btnTerms'", TextView.class);
    viewBtnTerms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnTermsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_privacy_policy, "field 'btnPrivacyPolicy' and method 'btnPrivacyPolicyClick'");
    target.btnPrivacyPolicy = Utils.castView(view, R.id.btn_privacy_policy, "field 'btnPrivacyPolicy'", TextView.class);
    viewBtnPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrivacyPolicyClick();
      }
    });
    // Bound for its click only: the view is neither cast nor stored in the fragment, so the layout
    // may use any view type for this id.
    view = Utils.findRequiredView(source, R.id.btn_more, "method 'btnMoreClick'");
    viewBtnMore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnMoreClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local before this.target is cleared, so the fragment's fields can still be reset
    // below.
    SlidingMenuFragment target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's fields drops its references to the views; mainMenu, moreMenu and
    // slideDownMenu have no listeners and need only this step.
    target.mainMenu = null;
    target.moreMenu = null;
    target.btnBack = null;
    target.slideDownMenu = null;
    target.btnEventsAndTimeline = null;
    target.btnLoginSignup = null;
    target.btnLogout = null;
    target.btnGallery = null;
    target.btnShop = null;
    target.btnVideos = null;
    target.menuDownArrows = null;
    target.menuUpArrows = null;
    target.btnProfile = null;
    target.btnFeedback = null;
    target.btnTerms = null;
    target.btnPrivacyPolicy = null;

    // Each listener captured the fragment, so removing it stops the view from calling back into a
    // fragment whose bindings are gone; the view field is then cleared as well.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnEventsAndTimeline.setOnClickListener(null);
    viewBtnEventsAndTimeline = null;
    viewBtnLoginSignup.setOnClickListener(null);
    viewBtnLoginSignup = null;
    viewBtnLogout.setOnClickListener(null);
    viewBtnLogout = null;
    viewBtnGallery.setOnClickListener(null);
    viewBtnGallery = null;
    viewBtnShop.setOnClickListener(null);
    viewBtnShop = null;
    viewBtnVideos.setOnClickListener(null);
    viewBtnVideos = null;
    viewMenuDownArrows.setOnClickListener(null);
    viewMenuDownArrows = null;
    viewMenuUpArrows.setOnClickListener(null);
    viewMenuUpArrows = null;
    viewBtnProfile.setOnClickListener(null);
    viewBtnProfile = null;
    viewBtnFeedback.setOnClickListener(null);
    viewBtnFeedback = null;
    viewBtnTerms.setOnClickListener(null);
    viewBtnTerms = null;
    viewBtnPrivacyPolicy.setOnClickListener(null);
    viewBtnPrivacyPolicy = null;
    // btnMore is reached only through viewBtnMore, since the fragment has no field for it.
    viewBtnMore.setOnClickListener(null);
    viewBtnMore = null;
  }
}
