/*
 * Shows a landing screen whose views, typefaces and button reveal depend on the version code from
 * GameConfig, and removes itself once the user skips or is logged in. onCreateView inflates the
 * layout and routes every button to onClick. If the splash has animated before, it shows the
 * buttons at once; otherwise two delayed handlers fade them in, showAnimatedButtons after 2000 ms
 * and showLateButtons after 2350 ms. Login launches that use REQUEST_LOGIN come back through
 * onActivityResult, and onResume also checks login state. Both end in finishSplash, which notifies
 * the registered FinishListeners and pops the back stack.
 */
package com.veltavo.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.video.MariemeIntroActivity;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

public class SplashFragment extends Fragment implements View.OnClickListener {
  /**
   * Callback registered through addFinishListener and run from finishSplash before the fragment
   * pops itself.
   */
  public interface FinishListener {
    void onFinish();
  }

  /**
   * Request code shared by the login and combined login/signup launches. onActivityResult finishes
   * the splash only for this code.
   */
  private static final int REQUEST_LOGIN = 1;
  private ImageView splashThemeImage;
  private ImageView splashIcon;
  private ViewGroup buttonContainer;
  private ViewGroup iconContainer;
  private Button signUpButton;
  private Button loginButton;
  private Button loginSignupButton;
  private Button skipButton;
  private Activity activity;
  private Animation fadeInAnimation;
  /**
   * Set in onCreateView when the arguments carry a requestCode equal to REQUEST_LOGIN. When set,
   * the login button waits for a result instead of doing a plain launch.
   */
  private boolean requestedFromLogin;
  private View rootView;
  private ImageView backgroundImage;
  private ImageView logoBottom;
  private ImageView logoTop;
  private ImageView logo;
  private TextView byText;
  private Typeface bookTypeface;
  private Typeface boldTypeface;

  /**
   * Steps run in this order: restore the non-fullscreen window for 613 and 615, notify each
   * listener in registration order, pop the back stack, then for 622 and 623 launch the intro
   * activity, guarded by a persisted flag.
   */
  private void finishSplash() {
    // Clears the fullscreen flag that applyFullscreenFlag may have set when live mode is on.
    if (GameConfig.getVersionCode(getActivity()) == 613 || GameConfig.getVersionCode(getActivity()) == 615) {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    for (FinishListener listener : finishListeners) {
      listener.onFinish();
    }
    getFragmentManager().popBackStack();
    if ((GameConfig.getVersionCode(getContext()) == 622 || GameConfig.getVersionCode(getContext()) == 623)
      && !PrefsStore.hasSeenArtistIntro(getContext())) {
      // The flag is stored before the activity starts, so a later call, for example from onResume,
      // does not launch the intro again.
      PrefsStore.setArtistIntroSeen(getContext());
      startActivity(new Intent(getActivity(), MariemeIntroActivity.class));
    }
  }

  /**
   * Runs 2000 ms after the first-time creation, and the version code picks the branch. Code 605
   * fades in the theme image, 613 fades in both sign-up and login, and 622 and above hides the
   * logo and fades in the combined button. Other codes, except 615, fade in sign-up only. Code 615
   * shows nothing here because its button container appears in showLateButtons.
   */
  private void showAnimatedButtons() {
    if (GameConfig.getVersionCode(getContext()) == 605) {
      splashThemeImage.startAnimation(fadeInAnimation);
      splashThemeImage.setVisibility(View.VISIBLE);
    } else if (GameConfig.getVersionCode(getContext()) == 613) {
      signUpButton.startAnimation(fadeInAnimation);
      signUpButton.setVisibility(View.VISIBLE);
      loginButton.startAnimation(fadeInAnimation);
      loginButton.setVisibility(View.VISIBLE);
    } else if (GameConfig.getVersionCode(getContext()) >= 622) {
      if (logo != null) {
        logo.setVisibility(View.GONE);
      }
      loginSignupButton.startAnimation(fadeInAnimation);
      loginSignupButton.setVisibility(View.VISIBLE);
    } else {
      if (GameConfig.getVersionCode(getContext()) != 615) {
        // Skips the views when the fragment is no longer attached, which can happen because this
        // runs from a delayed handler.
        if (getContext() != null) {
          signUpButton.startAnimation(fadeInAnimation);
          signUpButton.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Runs 350 ms after showAnimatedButtons. Codes 605 and 615 fade in the whole button container,
   * 613 fades in skip and its arrow, and 622 and above fades in skip alone. Other codes fade in
   * login, skip and the arrow when present.
   */
  private void showLateButtons() {
    if (GameConfig.getVersionCode(getContext()) == 605 || GameConfig.getVersionCode(getContext()) == 615) {
      buttonContainer.startAnimation(fadeInAnimation);
      buttonContainer.setVisibility(View.VISIBLE);
    } else if (GameConfig.getVersionCode(getContext()) == 613) {
      skipButton.startAnimation(fadeInAnimation);
      skipButton.setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.skip_now_arrow).startAnimation(fadeInAnimation);
      rootView.findViewById(R.id.skip_now_arrow).setVisibility(View.VISIBLE);
    } else if (GameConfig.getVersionCode(getContext()) >= 622) {
      skipButton.startAnimation(fadeInAnimation);
      skipButton.setVisibility(View.VISIBLE);
    } else {
      if (getContext() != null) {
        loginButton.startAnimation(fadeInAnimation);
        loginButton.setVisibility(View.VISIBLE);
        skipButton.startAnimation(fadeInAnimation);
        skipButton.setVisibility(View.VISIBLE);
        // The arrow view is optional in the layout for these codes, so it is looked up and
        // null-checked.
        if (rootView.findViewById(R.id.skip_now_arrow) != null) {
          rootView.findViewById(R.id.skip_now_arrow).startAnimation(fadeInAnimation);
          rootView.findViewById(R.id.skip_now_arrow).setVisibility(View.VISIBLE);
        }
      }
    }
  }

  // Scales the image so that its width fills the screen width.
  private void fitImageToScreen(int orientation, ImageView splashBackgroundImage) {
    // For example, a 720 px wide drawable on a 1440 px wide screen gives a scale of 2.0. The same
    // scale is applied to both axes, so the aspect ratio is kept. The matrix only takes effect
    // when the ImageView's scale type is MATRIX.
    Matrix matrix = new Matrix();
    float imageSize = splashBackgroundImage.getDrawable().getIntrinsicWidth();
    float screenSize = getResources().getDisplayMetrics().widthPixels;
    float scale = screenSize / imageSize;
    matrix.postScale(scale, scale);
    splashBackgroundImage.setImageMatrix(matrix);
  }

  /**
   * Uses the activity field, so it must be called after onCreateView assigns that field.
   */
  @TargetApi(21)
  private void applyFullscreenFlag() {
    if (GameConfig.isLiveEnabled(activity)) {
      getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
  }

  /**
   * Duplicates are not filtered, so a listener added twice runs twice.
   */
  private List<FinishListener> finishListeners = new ArrayList<FinishListener>();

  public void addFinishListener(FinishListener listener) {
    finishListeners.add(listener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Checks login state rather than resultCode, so any return with the user logged in finishes
    // the splash. Anything else goes to the base class.
    if (requestCode == REQUEST_LOGIN && MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
      finishSplash();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.sign_up_splash:
        Intent intentSignup = new Intent(activity, SignupActivity.class);
        startActivity(intentSignup);
        break;
      case R.id.login_splash:
        Intent intentLogin = new Intent(activity, LoginActivity.class);
        // Only a splash opened from a login request waits for a result. The plain launch leaves
        // onResume to detect the login.
        if (requestedFromLogin){
          intentLogin.putExtra("requestCode", REQUEST_LOGIN);
          startActivityForResult(intentLogin, REQUEST_LOGIN);
        } else {
          startActivity(intentLogin);
        }
        break;
      case R.id.login_signup:
        Intent intentLoginSignup = new Intent(activity, LoginSignupActivity.class);
        // The combined screen always uses the result path, whatever the value of
        // requestedFromLogin.
        intentLoginSignup.putExtra("requestCode", REQUEST_LOGIN);
        startActivityForResult(intentLoginSignup, REQUEST_LOGIN);
        break;
      case R.id.skip_now_splash:
        finishSplash();
        break;
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only tablets re-apply sizes. Dimensions are re-read after the change, so the values for the
    // new configuration apply.
    if (getResources().getBoolean(R.bool.isTablet)) {
      if (loginButton != null) {
        loginButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.button_width);
      }
      if (signUpButton != null) {
        signUpButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.button_width);
      }
      // The margin is cast and set only when the parent's params are RelativeLayout params.
      if (buttonContainer != null && buttonContainer.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
        float margin_bottom = getResources().getDimension(R.dimen.splash_margin_bot);
        ((RelativeLayout.LayoutParams) buttonContainer.getLayoutParams()).bottomMargin = (int) margin_bottom;
      }
      if (iconContainer != null) {
        float margin_top = getResources().getDimension(R.dimen.splash_margin_top);
        ((RelativeLayout.LayoutParams) iconContainer.getLayoutParams()).topMargin = (int) margin_top;
      }
      if (backgroundImage != null) {
        // The drawable is reset before refitting so that fitImageToScreen measures its intrinsic
        // width afresh.
        backgroundImage.setImageResource(R.drawable.bg_flo_rida_splash);
        fitImageToScreen(newConfig.orientation, backgroundImage);
      }
      if (GameConfig.getVersionCode(getContext()) == 613) {
        splashThemeImage.setImageResource(R.drawable.splash_pic_mila_j);
        fitImageToScreen(newConfig.orientation, splashThemeImage);
      }
      if (logoBottom != null) {
        logoBottom.getLayoutParams().width = (int) getResources().getDimension(R.dimen.mayweather_logo_width);
      }
      if (logoTop != null) {
        logoTop.getLayoutParams().width = (int) getResources().getDimension(R.dimen.mayweather_logo_width);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Analytics.tracker.trackScreen("Landing");
    bookTypeface = Typeface.createFromAsset(getContext().getAssets(),
      "fonts/futurabt-book-opentype.otf");
    boldTypeface = Typeface.createFromAsset(getContext().getAssets(),
      "fonts/futurabt-bold-opentype.otf");
    // Must be assigned before applyFullscreenFlag, which reads it.
    activity = getActivity();
    applyFullscreenFlag();
    rootView = inflater.inflate(R.layout.fragment_splash, container, false);
    splashThemeImage = rootView.findViewById(R.id.splash_theme);
    // On tablets the scale type switches to MATRIX so the width-fit matrix is honoured. On phones
    // the matrix is set, but the layout's scale type stays.
    if (GameConfig.getVersionCode(getContext()) == 613) {
      if (getResources().getBoolean(R.bool.isTablet)) {
        splashThemeImage.setScaleType(ImageView.ScaleType.MATRIX);
      }
      fitImageToScreen(getResources().getConfiguration().orientation, splashThemeImage);
    }
    splashIcon = rootView.findViewById(R.id.splash_icon);
    buttonContainer = rootView.findViewById(R.id.splash_screen_buttons);
    iconContainer = rootView.findViewById(R.id.splash_screen_icon);
    signUpButton = rootView.findViewById(R.id.sign_up_splash);
    loginButton = rootView.findViewById(R.id.login_splash);
    loginSignupButton = rootView.findViewById(R.id.login_signup);
    skipButton = rootView.findViewById(R.id.skip_now_splash);
    logoBottom = rootView.findViewById(R.id.mayweather_logo_bottom);
    logoTop = rootView.findViewById(R.id.mayweather_logo_top);
    logo = rootView.findViewById(R.id.logo);
    byText = rootView.findViewById(R.id.by);
    if (byText != null) {
      byText.setTypeface(bookTypeface);
    }
    if (signUpButton != null) {
      signUpButton.setOnClickListener(this);
    }
    if (loginButton != null) {
      loginButton.setOnClickListener(this);
    }
    if (loginSignupButton != null) {
      loginSignupButton.setOnClickListener(this);
    }
    // The skip button is not null-checked, so every layout variant must contain it.
    skipButton.setOnClickListener(this);

    // Code 613 uses bold for sign-up and login and book for skip. Codes below 620 other than 605
    // use book for all three.
    if (GameConfig.getVersionCode(getContext()) == 613) {
      signUpButton.setTypeface(boldTypeface);
      loginButton.setTypeface(boldTypeface);
      skipButton.setTypeface(bookTypeface);
    } else if (GameConfig.getVersionCode(getContext()) == 605 || GameConfig.getVersionCode(getContext()) >= 620) {
      // these versions keep the typefaces from the layout
    } else {
      signUpButton.setTypeface(bookTypeface);
      loginButton.setTypeface(bookTypeface);
      skipButton.setTypeface(bookTypeface);
    }
    // getArguments must be non-null here. A missing key yields -1, which never matches
    // REQUEST_LOGIN.
    if (getArguments().getInt("requestCode", -1) == REQUEST_LOGIN) {
      requestedFromLogin = true;
    }
    // Code 620 returns before the animation loads and before any buttons are revealed, so
    // fadeInAnimation stays null.
    if (GameConfig.getVersionCode(getContext()) == 620) {
      return rootView;
    }
    fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
    // Because the flag is persisted, only the first creation animates; later ones show the final
    // state at once.
    if (PrefsStore.hasSplashAnimated(activity)) {
      if (splashIcon != null) {
        splashIcon.setVisibility(View.VISIBLE);
      }
      if (rootView.findViewById(R.id.skip_now_arrow) != null) {
        rootView.findViewById(R.id.skip_now_arrow).setVisibility(View.VISIBLE);
      }
      if (GameConfig.getVersionCode(getContext()) == 615) {
        buttonContainer.setVisibility(View.VISIBLE);
      } else if (GameConfig.getVersionCode(getContext()) == 605) {
        splashThemeImage.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
      } else if (GameConfig.getVersionCode(getContext()) >= 622) {
        if (logo != null) {
          logo.setVisibility(View.GONE);
        }
        loginSignupButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
      } else {
        signUpButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        skipButton.setVisibility(View.VISIBLE);
      }
    } else {
      // The flag is set before the delays fire, so a fragment recreated in between shows its
      // buttons immediately.
      PrefsStore.setHasSplashAnimated(activity, true);
      if (splashIcon != null) {
        splashIcon.startAnimation(fadeInAnimation);
        splashIcon.setVisibility(View.VISIBLE);
      }
      // Each Handler posts to the looper of the thread that creates the view.
      new Handler().postDelayed(() -> showAnimatedButtons(), 2000);
      new Handler().postDelayed(() -> showLateButtons(), 2350);
    }
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Finishes whenever the user is already logged in on resume. This covers returns from the
    // plain startActivity launches, which deliver no result.
    if (MySeatApiClient.getInstance(getActivity()).isLoggedIn()) {
      finishSplash();
    }
  }
}
