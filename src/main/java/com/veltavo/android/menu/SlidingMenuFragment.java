/*
 * Drives a menu panel that slides down over its host activity, along with the buttons inside it
 * that open other screens. On first layout the panel's visible y and a hidden y one panel height
 * above it are recorded, and the panel is moved to the hidden one. SlideAnimation then
 * interpolates setY between the two, and menuState tracks which end the show and hide methods last
 * targeted. Inside the panel, a main list and a second list swap with horizontal slides while a
 * back button fades, and onResume or a finished animated hide puts the main list back. The host
 * must be a SlidingMenuHostActivity, which receives this fragment as its menu if it has none.
 */
package com.veltavo.android.menu;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltavo.android.GenericWebviewActivity;
import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.model.User;
import com.veltavo.android.shop.ShopifyDetailsActivity;
import com.veltavo.android.shop.ShopifyListActivity;
import com.veltavo.android.shop.ShopActivity;
import com.veltavo.android.user.UserProfileActivity;
import com.veltavo.gherbo.R;

// This fragment wraps a slide-down menu's container view and handles the slide-down animation.
public class SlidingMenuFragment extends Fragment {

    /**
     * The two lists are shown one at a time: mainMenu by default and moreMenu after the more
     * button; the swap methods set GONE on whichever list is leaving.
     */
    @BindView(R.id.main_menu)
    View mainMenu;
    @BindView(R.id.more_menu)
    View moreMenu;
    @BindView(R.id.menu_down_arrows)
    ImageView menuDownArrows;
    @BindView(R.id.menu_up_arrows)
    ImageView menuUpArrows;
    /**
     * Visible only while moreMenu is shown; it fades in and out with the list swap and is exposed
     * through getBackButton.
     */
    @BindView(R.id.btn_back)
    TextView btnBack;
    @BindView(R.id.btn_events_and_timeline)
    TextView btnEventsAndTimeline;
    @BindView(R.id.btn_gallery)
    TextView btnGallery;
    @BindView(R.id.btn_shop)
    TextView btnShop;
    @BindView(R.id.btn_videos)
    TextView btnVideos;
    @BindView(R.id.btn_profile)
    TextView btnProfile;
    @BindView(R.id.btn_logout)
    TextView btnLogout;
    @BindView(R.id.btn_login_signup)
    TextView btnLoginSignup;
    @BindView(R.id.btn_feedback)
    TextView btnFeedback;
    @BindView(R.id.btn_terms)
    TextView btnTerms;
    @BindView(R.id.btn_privacy_policy)
    TextView btnPrivacyPolicy;
    private int menuState = 0; // 0 = hidden, 1 = visible
    /**
     * Panel y when fully shown and when hidden, measured after layout; hiddenY is shownY minus the
     * panel height, so shownY 0 with a 600 px panel gives hiddenY -600 and a 600 px slide.
     */
    private float shownY = 0;
    private float hiddenY = 0;
    /**
     * The inflated root, kept so the show and hide methods can request layout and a redraw around
     * the panel animation.
     */
    private View rootView;
    /**
     * The panel whose y is animated; it is bound here and looked up again from the same id in
     * onCreateView.
     */
    @BindView(R.id.slide_down_menu)
    View slideDownMenu;

    /**
     * Runs after each layout change of the panel, so the stored positions follow its new size and
     * place.
     */
    private void onSlideLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        restoreSlidePosition();
    }

    /**
     * Puts the panel back on its main list without animation: the second list and back button are
     * gone and the main list is visible, whatever state a previous swap left.
     */
    private void resetMenuViews() {
        moreMenu.setVisibility(View.GONE);
        mainMenu.setVisibility(View.VISIBLE);
        btnBack.setVisibility(View.GONE);
    }

    /**
     * Reverses animateToMoreMenu over 500 ms: the main list slides in from one own width to the
     * left, the second list slides right by one parent width, and the back button fades out, all
     * three running in parallel.
     */
    private void backToMainMenu() {
        TranslateAnimation toMainMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        toMainMenu.setDuration(500);
        toMainMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so it is drawn while sliding in.
                mainMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        toMainMenu.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation toMoreMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        toMoreMenu.setDuration(500);
        toMoreMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE only after it has left, so it stays drawn during the slide.
                moreMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        toMoreMenu.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation hideBackButton = new AlphaAnimation(1f, 0f);
        hideBackButton.setDuration(500);
        hideBackButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set to GONE only after the fade, otherwise it would vanish before fading out.
                btnBack.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        hideBackButton.setInterpolator(new AccelerateDecelerateInterpolator());

        mainMenu.startAnimation(toMainMenu);
        moreMenu.startAnimation(toMoreMenu);
        btnBack.startAnimation(hideBackButton);
    }

    /**
     * Shows the second list: the main list slides left by its own width and then goes GONE, the
     * second list enters from one parent width to the right, and the back button fades in. With
     * animate false each duration is 0, yet the listeners still run, so the end state is reached
     * at once.
     */
    private void animateToMoreMenu(boolean animate) {
        // Duration in milliseconds shared by all three animations.
        long speed = animate ? 500 : 0;
        TranslateAnimation toMainMenu = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        toMainMenu.setDuration(speed);
        toMainMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        toMainMenu.setInterpolator(new AccelerateDecelerateInterpolator());

        TranslateAnimation toMoreMenu = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        toMoreMenu.setDuration(speed);
        toMoreMenu.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so it is drawn while entering from the right.
                moreMenu.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        toMoreMenu.setInterpolator(new AccelerateDecelerateInterpolator());

        AlphaAnimation showBackButton = new AlphaAnimation(0f, 1f);
        showBackButton.setDuration(speed);
        showBackButton.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the fade from alpha 0 can be seen.
                btnBack.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showBackButton.setInterpolator(new AccelerateDecelerateInterpolator());

        mainMenu.startAnimation(toMainMenu);
        moreMenu.startAnimation(toMoreMenu);
        btnBack.startAnimation(showBackButton);
    }

    /**
     * Animated variant; showMoreMenuInstantly is the zero-duration one.
     */
    private void showMoreMenu() {
        animateToMoreMenu(true);
    }


    @OnClick(R.id.btn_back)
    public void btnBackClick() {
        backToMainMenu();
    }

    @OnClick(R.id.btn_events_and_timeline)
    public void btnEventsAndTimelineClick() {
        try {
            // The class is resolved by name at run time; if it is absent the error is logged and
            // nothing opens.
            Class mainActivityClass = Class.forName("com.veltavo.android.MainMeredithActivity");
            Intent intent = new Intent(getContext(), mainActivityClass);
            // Started from the host activity, so the host's onActivityResult receives request code
            // 0.
            getActivity().startActivityForResult(intent, 0);
        } catch (ClassNotFoundException e) {
            Log.e("SlidingMenuFragment", e.getMessage());
        }
    }

    @OnClick(R.id.btn_feedback)
    public void btnFeedbackClick() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes an array of recipients; here it holds a single one read from
        // GameConfig.getChatUrl.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { GameConfig.getChatUrl(getActivity()) });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback (Android)");
        // The message/rfc822 type asks for apps that handle email messages, and the chooser lets
        // the user pick one each time; request code 1 goes to the host.
        intent.setType("message/rfc822");
        getActivity().startActivityForResult(Intent.createChooser(intent, "Send Email"), 1);
    }

    @OnClick(R.id.btn_gallery)
    public void btnGalleryClick() {
        try {
            // Resolved by name like the other screens, but unlike them a missing class is ignored
            // without a log entry.
            Class GalleryClass = Class.forName("com.veltavo.android.model.GalleryActivity");
            Intent intent = new Intent(getActivity(), GalleryClass);
            getActivity().startActivityForResult(intent, 0);
        } catch (ClassNotFoundException exception) {
            // shouldn't happen
        }
    }

    @OnClick(R.id.btn_login_signup)
    public void btnLoginSignupClick() {
        Intent intent = new Intent(getActivity(), LoginSignupActivity.class);
        getActivity().startActivityForResult(intent, 0);
    }

    @OnClick(R.id.btn_logout)
    public void btnLogoutClick() {
        // The client logout runs in doInBackground off the main thread; when it finishes,
        // onPostExecute on the main thread opens the main screen.
        new AsyncTask<Void, Void, Void>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                MySeatApiClient.getInstance(getActivity()).logout();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The fragment may be detached by the time the task completes, so the activity is
                // read again and checked for null before starting the next screen.
                FragmentActivity context = getActivity();
                if (context != null) {
                    try {
                        Class mainActivityClass = Class.forName("com.veltavo.android.MainMeredithActivity");
                        Intent intent = new Intent(context, mainActivityClass);
                        // Started through the fragment rather than for a result, and only if the
                        // main screen class resolves.
                        startActivity(intent);
                    } catch (ClassNotFoundException exception) {
                    }
                }
            }
        }.execute((Void[]) null);
    }

    @OnClick(R.id.btn_more)
    public void btnMoreClick() {
        showMoreMenu();
    }

    @OnClick(R.id.btn_privacy_policy)
    public void btnPrivacyPolicyClick() {
        // The URL comes from GameConfig.getShareUrl and is handed to the web view screen under the
        // "URL" key, with request code 1.
        String url = GameConfig.getShareUrl(getActivity());

        Intent intent = new Intent(getActivity(), GenericWebviewActivity.class);
        intent.putExtra("URL", url);
        getActivity().startActivityForResult(intent, 1);
    }

    @OnClick(R.id.btn_profile)
    public void btnProfileClick() {
        // only open the profile when it isn't already showing
        if (!(getActivity() instanceof UserProfileActivity)) {
            Intent intent = new Intent(getContext(), UserProfileActivity.class);

            // Passes the cached user as a Parcelable when one is held; otherwise only the stored
            // user id is sent, under a different key.
            User user = MySeatApiClient.getInstance(getContext()).getCurrentUser();
            if (user != null) {
                intent.putExtra("user", (Parcelable) user);
            } else {
                intent.putExtra("user_id", MySeatApiClient.getInstance(getContext()).getUserId());
            }
            // hide menu but don't close current activity
            hideMenuInstantly();
            // start user profile activity
            startActivity(intent);
        } else {
            // hide menu but don't close current activity
            hideMenuInstantly();
        }
    }

    @OnClick(R.id.btn_shop)
    public void btnShopClick() {
        Intent intent = new Intent(getActivity(), ShopActivity.class);
        getActivity().startActivityForResult(intent, 0);
    }

    @OnClick(R.id.btn_terms)
    public void btnTermsClick() {
        // The value passed under the "URL" key is read from GameConfig.getChannelId.
        String url = GameConfig.getChannelId(getActivity());

        Intent intent = new Intent(getActivity(), GenericWebviewActivity.class);
        intent.putExtra("URL", url);
        getActivity().startActivityForResult(intent, 1);
    }

    @OnClick(R.id.btn_videos)
    public void btnVideosClick() {
        try {
            Class videoListClass = Class.forName("com.veltavo.android.media.MeredithVideoListActivity");
            Intent intent = new Intent(getContext(), videoListClass);
            getActivity().startActivityForResult(intent, 0);
        } catch (ClassNotFoundException e) {
            Log.e("SlidingMenuFragment", e.getMessage());
        }
    }

    // Slides the menu out of view, then resets it to the main menu.
    @OnClick(R.id.menu_up_arrows)
    public void hideMenuAnimated() {
        // State is set to hidden at once, before the slide ends, so getMenuState reports 0 during
        // the animation.
        menuState = 0;
        // Argument 1 selects the collapse path, which moves y from shownY toward hiddenY over 1000
        // ms.
        Animation animation = new SlideAnimation(1);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the panel is out of sight it returns to its main list, so the next opening
                // starts there.
                resetMenuViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Layout and a redraw are requested so the frames, which change y through setY, are shown.
        slideDownMenu.startAnimation(animation);
        slideDownMenu.requestLayout();
        rootView.requestLayout();
        rootView.invalidate();
    }

    public TextView getBackButton() {
        return btnBack;
    }

    public int getMenuState() {
        return menuState;
    }

    /**
     * Zero duration means the first frame uses interpolated time 1 and puts the panel at hiddenY.
     * No listener is attached, so unlike hideMenuAnimated the current list is kept.
     */
    public void hideMenuInstantly() {
        menuState = 0;
        Animation animation = new SlideAnimation(1);
        animation.setDuration(0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideDownMenu.startAnimation(animation);
        slideDownMenu.requestLayout();
        rootView.requestLayout();
        rootView.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The host is cast to SlidingMenuHostActivity further down, so any other host is rejected
        // here.
        if (!(getActivity() instanceof SlidingMenuHostActivity)) {
            throw new UnsupportedOperationException("Parent activity of SlidingMenuFragment must be a MeredithMenuActivity.");
        }

        // remove this fragment unless the configured value is 597
        if (GameConfig.getVersionCode(getActivity()) != 597) {
            // commit() only schedules the removal; the rest of this method still runs and the
            // inflated view is still returned.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }

        // Inflate the slide-down menu layout for this fragment
        View view = inflater.inflate(R.layout.slide_down_menu, container, false);

        // Binding fills the @BindView fields and wires the @OnClick methods; every view access
        // below depends on it.
        ButterKnife.bind(this, view);
        DrawableTinter.tintImageView(getActivity(), menuDownArrows, R.color.white);
        DrawableTinter.tintImageView(getActivity(), menuUpArrows, R.color.white);

        // get the menu container from the inflated layout
        slideDownMenu = view.findViewById(R.id.slide_down_menu);

        // capture the position of the menu on screen when it is visible and when it is hidden
        slideDownMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once after the first layout: the laid-out y becomes shownY, hiddenY is one
                // panel height higher, and the panel is moved there so it starts hidden. For
                // example, y 0 and height 600 give hiddenY -600.
                shownY = slideDownMenu.getY();
                hiddenY = slideDownMenu.getY() - slideDownMenu.getHeight();
                slideDownMenu.setY(hiddenY);

                // de-register listener to prevent repeated calls
                slideDownMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Later layouts go through restoreSlidePosition, which measures both positions again.
        slideDownMenu.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) ->
                onSlideLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // Consume all touch events on the menu
        slideDownMenu.setOnTouchListener((v, event) -> {
            // consume the event
            return true;
        });
        // A single typeface is loaded from the app assets once and shared by all the text buttons.
        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/futurabt-light-opentype.otf");
        btnEventsAndTimeline.setTypeface(face);
        btnLoginSignup.setTypeface(face);
        btnLogout.setTypeface(face);
        btnGallery.setTypeface(face);
        btnShop.setTypeface(face);
        btnVideos.setTypeface(face);
        btnProfile.setTypeface(face);
        btnFeedback.setTypeface(face);
        btnTerms.setTypeface(face);
        btnPrivacyPolicy.setTypeface(face);
        btnBack.setTypeface(face);

        // Lets the root view take focus while the device is in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        SlidingMenuHostActivity parentActivity = (SlidingMenuHostActivity) getActivity(); // checked earlier so guaranteed to work
        // Only the first fragment created registers as the host's menu; a later one leaves the
        // existing registration alone.
        if (parentActivity.getSlidingMenu() == null) {
            parentActivity.setSlidingMenu(this);
        }

        // Saved for the requestLayout and invalidate calls in the show and hide methods.
        rootView = view;

        // this view holds the content for the slide-down menu
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume returns the panel to its main list and refreshes the login-dependent entries
        // and the highlighted entry, since either may have changed while another screen was open.
        resetMenuViews();
        updateMenuItems();
    }

    // Re-measures the shown and hidden positions after a layout change,
    // keeping the menu shown if it was shown before
    public void restoreSlidePosition() {
        // The list-swap animations attach to mainMenu, moreMenu and btnBack; while any of them is
        // still attached the method returns and both stored positions stay as they were.
        if (mainMenu.getAnimation() != null || moreMenu.getAnimation() != null || btnBack.getAnimation() != null) {
            // do nothing.  we can't mess with y while the animation is running
            return;
        }

        // capture the position of the menu on screen when it is visible and when it is hidden
        slideDownMenu.setY(0);
        // The same measuring listener as in onCreateView, registered again so the next layout pass
        // records fresh positions and hides the panel.
        slideDownMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                shownY = slideDownMenu.getY();
                hiddenY = slideDownMenu.getY() - slideDownMenu.getHeight();
                slideDownMenu.setY(hiddenY);

                // de-register listener to prevent repeated calls
                slideDownMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // If the panel was meant to be shown, a zero-length show animation is started. It takes
        // effect when the panel draws, after the layout listener has hidden it, so the panel ends
        // at the new shownY.
        if (menuState == 1 && slideDownMenu.getAnimation() == null) {
            showMenuInstantly();
        }
    }

    // Slides the menu into view.
    @OnClick(R.id.menu_down_arrows)
    public void showMenuAnimated() {
        // State is set to shown immediately; argument 0 selects the expand path from hiddenY to
        // shownY over 1000 ms.
        menuState = 1;
        Animation animation = new SlideAnimation(0);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideDownMenu.startAnimation(animation);
        slideDownMenu.requestLayout();
        rootView.requestLayout();
        rootView.invalidate();
    }

    public void showMenuInstantly() {
        // Zero duration jumps straight to shownY on the next frame; restoreSlidePosition uses this
        // to keep a shown panel shown.
        menuState = 1;
        Animation animation = new SlideAnimation(0);
        animation.setDuration(0);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        slideDownMenu.startAnimation(animation);
        slideDownMenu.requestLayout();
        rootView.requestLayout();
        rootView.invalidate();
    }

    /**
     * Swaps to the second list with zero-length animations, so the listeners set the final
     * visibilities at once.
     */
    public void showMoreMenuInstantly() {
        animateToMoreMenu(false);
    }

    public void updateMenuItems() {
        // Exactly one of the profile and login entries is visible, chosen by the client's
        // logged-in state.
        if (MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
            btnProfile.setVisibility(View.VISIBLE);
            btnLoginSignup.setVisibility(View.GONE);
        } else {
            btnProfile.setVisibility(View.GONE);
            btnLoginSignup.setVisibility(View.VISIBLE);
        }

        // Colors are reset on every call so only the current screen's entry stays highlighted; the
        // profile entry's unselected color is charcoal rather than white.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.white);
        int altColor = ContextCompat.getColor(getContext(), R.color.charcoal);
        btnEventsAndTimeline.setTextColor(defaultColor);
        btnGallery.setTextColor(defaultColor);
        btnShop.setTextColor(defaultColor);
        btnVideos.setTextColor(defaultColor);
        btnProfile.setTextColor(altColor);

        int selected = ContextCompat.getColor(getContext(), R.color.theme_primary);
        FragmentActivity context = getActivity();
        Class mainActivityClass;
        Class GalleryClass;
        Class VideoListClass;
        Class VideoDetailsClass;
        // Screen classes are looked up by name; any that can't be found is left null and its
        // comparison below is skipped.
        try {
            mainActivityClass = Class.forName("com.veltavo.android.MainMeredithActivity");
        } catch (ClassNotFoundException exception) {
            mainActivityClass = null;
        }
        try {
            GalleryClass = Class.forName("com.veltavo.android.model.GalleryActivity");
        } catch (ClassNotFoundException exception) {
            GalleryClass = null;
        }
        try {
            VideoListClass = Class.forName("com.veltavo.android.media.MeredithVideoListActivity");
        } catch (ClassNotFoundException exception) {
            VideoListClass = null;
        }
        try {
            VideoDetailsClass = Class.forName("com.veltavo.android.media.MeredithVideoDetailsActivity");
        } catch (ClassNotFoundException exception) {
            VideoDetailsClass = null;
        }

        // The first matching branch wins, so at most one entry takes the theme color. Named
        // screens must match the host's exact class name, while the shop and profile checks use
        // instanceof and also match subclasses. For example, a ShopifyDetailsActivity host colors
        // only the shop entry.
        if (mainActivityClass != null && context.getClass().getCanonicalName().equals(mainActivityClass.getCanonicalName())) {
            btnEventsAndTimeline.setTextColor(selected);
        } else if (GalleryClass != null && context.getClass().getCanonicalName().equals(GalleryClass.getCanonicalName())) {
            btnGallery.setTextColor(selected);
        } else if (context instanceof ShopActivity || context instanceof ShopifyListActivity || context instanceof ShopifyDetailsActivity) {
            btnShop.setTextColor(selected);
        } else if (context instanceof UserProfileActivity) {
            btnProfile.setTextColor(selected);
        } else if (VideoListClass != null && context.getClass().getCanonicalName().equals(VideoListClass.getCanonicalName())) {
            // Both the video list and the video details screens highlight the videos entry.
            btnVideos.setTextColor(selected);
        } else if (VideoDetailsClass != null && context.getClass().getCanonicalName().equals(VideoDetailsClass.getCanonicalName())) {
            btnVideos.setTextColor(selected);
        }
    }

    // These are the animations that allow drop-out menu to slide down
    private class SlideAnimation extends Animation {
        /**
         * Inverted from the constructor argument: argument 0 stores 1, and any nonzero argument
         * stores 0.
         */
        private int direction = 1;

        // expecting numbers passed in are 0 (show/expand) and 1 (hide/collapse)
        public SlideAnimation(int intDirection) {
            direction = intDirection != 0 ? 0 : 1; // 0 means slide "up", bottom up, out to "top"
        }

        /**
         * Moves the panel itself with setY each frame instead of filling in the Transformation,
         * and reads the fragment's current shownY and hiddenY, so a new measurement takes effect
         * on the next frame.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // direction=1 means expanding menu, direction=0 means contracting menu
            float distance = Math.abs(shownY - hiddenY);
            if (direction == 1) {
                slideDownMenu.setY(hiddenY + (distance * interpolatedTime));
            } else if (direction == 0) {
                slideDownMenu.setY(shownY - (distance * interpolatedTime));
            }
        }
    }
}
