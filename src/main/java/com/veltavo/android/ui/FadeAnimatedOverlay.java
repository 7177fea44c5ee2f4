/*
 * Briefly shows a LinearLayout overlay: startFadeAnimation fades it in over 500ms, holds it for
 * fadeDelay milliseconds, fades it out over 500ms and then sets it GONE. The fade-out is chained
 * from the fade-in's end callback. A tap at any point cancels both animations and hides the
 * overlay at once.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

public class FadeAnimatedOverlay extends LinearLayout {
    private final int fadeDuration = 500;
    private final int defaultDelay = 2000;
    /**
     * With the default, the overlay is on screen for 500 + 2000 + 500 = 3000ms in total.
     */
    private int fadeDelay = defaultDelay;

    public FadeAnimatedOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeAnimatedOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void cancelAndHide(AlphaAnimation fadeIn, AlphaAnimation fadeOut, View v) {
        fadeIn.cancel();
        fadeOut.cancel();
        // Hides right away instead of waiting for the fade-out's end callback.
        setVisibility(View.GONE);
    }

    public void startFadeAnimation() {
        AlphaAnimation inAnimation = new AlphaAnimation(0, 1);
        inAnimation.setDuration(fadeDuration);

        final AlphaAnimation outAnimation = new AlphaAnimation(1, 0);
        outAnimation.setDuration(fadeDuration);
        // The offset counts from when the fade-out is started, which is after the fade-in ends, so
        // it acts as the hold time. It is read here, so setFadeDelay only affects runs started
        // after it is called.
        outAnimation.setStartOffset(fadeDelay);

        inAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                setAnimation(outAnimation);
                startAnimation(outAnimation);
            }
        });

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });

        setAnimation(inAnimation);
        startAnimation(inAnimation);
        // The click listener is replaced on every start, so a tap always cancels the most recent
        // pair of animations.
        setOnClickListener(v -> cancelAndHide(inAnimation, outAnimation, v));
    }

    public void setFadeDelay(int fadeDelay) {
        this.fadeDelay = fadeDelay;
    }
}
