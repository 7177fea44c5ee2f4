/*
 * Fetches one ad on a background task, shows it in a view group as a text promotion or as an image
 * loaded from a URL, and later slides it out again. loadBanner runs the fetch off the main thread
 * and stores the result in the shared ad field. When the fetch completes, it calls showBanner,
 * which wires the click handlers, adds the banner view to the container and makes it visible. For
 * every type except "left_menu", showBanner also schedules a timer that calls hideBanner after a
 * configured delay. hideBanner animates the view down by its own height, then hides it and, unless
 * the type is "timeline", removes it from the container. cancelLoad and destroy stop a pending
 * fetch, and destroy also cancels the hide timer.
 */
package com.veltavo.android.banner;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.Ad;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Loads and shows an ad banner
 */
public class BannerController {

    /**
     * Holds the running fetch; loadBanner sets it, and it goes back to null when the task finishes
     * in onPostExecute or onCancelled.
     */
    private AsyncTask loadTask;
    private Activity activity;
    private String bannerType;
    private ViewGroup bannerView;
    private ViewGroup container;
    private View closeButton;
    /**
     * Written on the background thread in doInBackground and read on the main thread by showBanner
     * and the click handlers; showBanner does nothing while it is null.
     */
    private Ad ad;
    private ListView listView;
    /**
     * Created by showBanner for every type except "left_menu"; destroy cancels it so a pending
     * hide does not fire after teardown.
     */
    private Timer refreshTimer;
    /**
     * Height passed to ad.getBestBannerSize to pick the image URL.
     */
    private int bannerHeight;

    public BannerController(Activity activity, String bannerType,
                            ViewGroup bannerView, ViewGroup container, View closeButton) {
        this.activity = activity;
        this.bannerType = bannerType;
        this.bannerView = bannerView;
        this.container = container;
        this.closeButton = closeButton;
        // Any type other than "left_menu", including "timeline", uses 640, and "left_menu" uses
        // 528; a null bannerType throws here.
        if(!bannerType.equals("left_menu")) {
            bannerHeight = 640;
        } else {
            bannerHeight = 528;
        }

        listView = null;
    }

    /**
     * Offsets the banner from its starting Y by the animator's current value, so a 200-pixel
     * banner starting at y=1000 ends at y=1200, one full height lower.
     */
    private void slideBannerAlongList(float startY, ValueAnimator valueAnimator) {
        float f = ((Float)valueAnimator.getAnimatedValue()).floatValue();
        bannerView.setY(startY + f);
    }

    /**
     * Same computation as slideBannerAlongList; hideBanner picks one or the other depending on
     * whether listView is set.
     */
    private void slideBannerInPlace(float startY, ValueAnimator valueAnimator) {
        float y = ((Float)valueAnimator.getAnimatedValue()).floatValue();
        bannerView.setY(startY + y);
    }

    //click on close (x) button
    private void onCloseClicked(View view) {
        // Bound to the promotion close button in showBanner, for every type except "left_menu".
        hideBanner();
    }
    
    //click on promotion box
    private void onPromotionClicked(View view) {
        /* Send an Analytics event */
        Analytics.tracker.logEvent(ad.getEventIdTap());
        // When this returns null, no activity is started; the tap event has already been logged
        // either way.
        Intent intent = ad.handleBannerClick();
        if (intent != null) {
            try{
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    //click on image
    private void onBannerClicked(View view) {
        /* Send an Analytics event */
        Analytics.tracker.logEvent(ad.getEventIdTap());
        // Same steps as onPromotionClicked, but bound to the image view of image ads instead of
        // the promotion box.
        Intent intent = ad.handleBannerClick();
        if (intent != null) {
            try{
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //hide banner
    private void hideBanner() {
        if (bannerView == null) {
            return;
        }

        // Captured before animating so onAnimationEnd can put the view back at its original Y once
        // it is hidden.
        final float startY = bannerView.getY();

        // Runs from 0 to the view's height in pixels; a view not yet laid out has height 0, so it
        // does not move but is still hidden after 700 ms.
        ValueAnimator valueAnimator =
                ValueAnimator.ofFloat(0.0f, (float) bannerView.getHeight());

        valueAnimator.setDuration(700L);
        if (listView != null) {
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                slideBannerAlongList(startY, valueAnimator1);

            });
        } else {
            valueAnimator.addUpdateListener(valueAnimator2 -> {
                slideBannerInPlace(startY, valueAnimator2);

            });
        }
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The view is hidden first, then reset to startY, so the jump back is never
                // visible.
                bannerView.setVisibility(View.GONE);
                bannerView.findViewById(R.id.banner_image).setVisibility(View.GONE);
                bannerView.setY(startY);

                // Timeline banners stay attached to the container and are only hidden; every other
                // type is detached here.
                if (container != null) {
                    /* Removing the banner view from the container */
                    if(!bannerType.equals("timeline")) {
                        container.removeView(bannerView);
                    }
                }
            }


            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }
        });
        valueAnimator.start();
    }
    
    private void slideInAnimation() {

        // The Y delta runs from 1.0 to 0.0 of the view's own height, so the banner starts one full
        // height below its laid-out place and rises into it over 700 ms.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(700);
        // Keeps the end state, the banner in place, after the animation finishes.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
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
        bannerView.startAnimation(animation);
    }

    private void showBanner() {
        // Without an ad, nothing is shown and no hide timer is scheduled.
        if (ad == null) {
            return;
        }

        //the left menu banner is not hidden automatically
        if(!bannerType.equals("left_menu")) {
            // Used as the delay in milliseconds before the banner hides itself; Timer.schedule
            // throws if it is negative.
            long bufferSize = GameConfig.getBufferSize(activity);
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {

                private void hideBannerDelayed() {
                    hideBanner();
                }

                @Override
                public void run() {
                    // The TimerTask runs on the timer's own thread, and post moves hideBanner onto
                    // the UI thread, where views and animators must be touched.
                    bannerView.post(() -> hideBannerDelayed());
                }
            }, bufferSize);
        }

        /* Send an Analytics event */
        Analytics.tracker.logEvent(ad.getEventIdDisplay());

        // Promotion ads show a title and subtitle in event_promotion_box and hide the image box;
        // all other ads load an image instead.
        if (ad.isTypeEventPromotions()) {//displays promotion (text)

            bannerView.findViewById(R.id.image_box).setVisibility(View.GONE);

            // Only for "timeline" and "left_menu" is the image hidden and the promotion box forced
            // visible; for other types their visibility is left unchanged here.
            if(bannerType.equals("timeline") || bannerType.equals("left_menu")) {
                bannerView.findViewById(R.id.banner_image).setVisibility(View.GONE);
                bannerView.findViewById(R.id.event_promotion_box).setVisibility(View.VISIBLE);
            }

            ((TextView) bannerView.findViewById(butterknife.R.id.title)).setText(ad.getBannerTitle());
            ((TextView) bannerView.findViewById(R.id.subtitle)).setText(ad.getBannerSubtitle());

            //no close button in the left menu
            if(!bannerType.equals("left_menu")) {
                bannerView.findViewById(R.id.promotion_close_button).setOnClickListener(this::onCloseClicked);
            }

            bannerView.findViewById(R.id.event_promotion_box).setOnClickListener(this::onPromotionClicked);
            // Add the banner view to the container

            if (container != null) {
                container.addView(bannerView);
            }
            //slide in everywhere except the left menu
            if(bannerType.equals("timeline") || bannerType.equals("left_menu")) {

                //banner not slider for left menu
                if(bannerType.equals("timeline")) {
                    // Across the three branches, every type becomes visible, and every type except
                    // "left_menu" also slides in from below.
                    bannerView.setVisibility(View.VISIBLE);
                    slideInAnimation();
                } else {
                    bannerView.setVisibility(View.VISIBLE);
                }
            } else {
                bannerView.setVisibility(View.VISIBLE);
                slideInAnimation();
            }
        } else {
            // Image branch: the promotion box is hidden and the image view takes the taps.
            bannerView.findViewById(R.id.event_promotion_box).setVisibility(View.GONE);
            ImageView imageView = bannerView.findViewById(R.id.banner_image);//displays image

            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(this::onBannerClicked);

            // Add the banner view to the container
            if (container != null) {
                container.addView(bannerView);

            }

            //timeline and left menu banners are shown right away
            if(bannerType.equals("timeline") || bannerType.equals("left_menu")) {

                // Timeline and left menu banners become visible at once, before the image arrives;
                // other types are made visible only in onSuccess, after the image has loaded.
                if(bannerType.equals("timeline")) {
                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.findViewById(R.id.image_box).setVisibility(View.VISIBLE);
                } else {
                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.findViewById(R.id.image_box).setVisibility(View.VISIBLE);
                }
            }

            // Picks the image URL for the 640 or 528 height chosen in the constructor.
            String url = ad.getBestBannerSize(bannerHeight);

            // Picasso loads in the background and calls back on the main thread; fit() scales the
            // image to the image view's laid-out size.
            Picasso.get()
                    .load(url)
                    .fit()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The external close button appears only once an image has loaded
                            // successfully.
                            if (closeButton != null) {
                                closeButton.setVisibility(View.VISIBLE);
                                // Refers to the callback's own private onCloseButtonClicked
                                // method, which calls the outer hideBanner.
                                closeButton.setOnClickListener(this::onCloseButtonClicked);
                            }
                            //left menu and timeline banners do not slide in
                            if(!bannerType.equals("left_menu") && !bannerType.equals("timeline")) {
                                bannerView.setVisibility(View.VISIBLE);
                                slideInAnimation();
                            }
                        }

                        // On a failed load, the close button is not shown, and types other than
                        // "timeline" and "left_menu" are not made visible here, although the hide
                        // timer still runs.
                        @Override
                        public void onError(Exception e) {
                        }

                        private void onCloseButtonClicked(View view) {
                            hideBanner();
                        }
                    });
        }
    }

    /**
     * After cancellation, AsyncTask runs onCancelled instead of onPostExecute, so showBanner is
     * not called; a task cancelled before it starts also returns early in doInBackground.
     */
    public void cancelLoad(boolean mayInterruptIfRunning) {
        if (loadTask != null) {
            loadTask.cancel(mayInterruptIfRunning);
        }
    }

    public void loadBanner() {
        // Each call creates and starts a new task and stores it in loadTask.
        loadTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (isCancelled()) {
                    return null;
                }
                // Cleared first, so a failed fetch leaves it null and showBanner shows nothing.
                ad = null;
                String googleAid;

                /* Retrieving the Google ads AAID identifier */
                try {
                    // A blocking call that must run off the main thread; any of the four failures
                    // below leaves an empty identifier, and the fetch still goes ahead.
                    googleAid = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
                } catch (IOException e) {
                    e.printStackTrace();
                    googleAid = "";
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    googleAid = "";
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    googleAid = "";
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    googleAid = "";
                }

                // Sent with the banner type and the advertising identifier to request a suitable
                // ad.
                long version = GameConfig.getVersionCode(activity);

                try {
                    ad = MySeatApiClient.getInstanceWithTask(activity, this)
                            .getAd(version, bannerType, googleAid);
                } catch (MySeatApiException e) {
                    // An API failure leaves ad null, so no banner is shown.
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Cleared before the check, so loadTask is null whichever way the task ends.
                loadTask = null;
                if (isCancelled()) {
                    return;
                }

                // Display the banner
                showBanner();
            }

            @Override
            protected void onCancelled() {
                loadTask = null;
            }
        }.execute();

    }

    /**
     * Stops both pending work items: the scheduled hide and the fetch, which is interrupted if it
     * is running.
     */
    public void destroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }
}
