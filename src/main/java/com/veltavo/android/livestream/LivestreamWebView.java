/*
 * Sets up a WebView to play a livestream page. JavaScript is on, media may autoplay without a
 * gesture, in-page links load in this view, and downloads go to an external app. Touches can
 * reveal an overlay of controls that fades in over one second; a hide is posted five seconds after
 * each show. In drag mode, ACTION_DOWN records the touch offset from the enclosing container's
 * margins and ACTION_MOVE shifts those margins so the container follows the finger; this needs
 * setEnclosingContainer. The screen's short and long sides are measured once, at construction.
 */
package com.veltavo.android.livestream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Displays a livestream web page in a WebView, with fading controls and
 * an optional drag mode that moves the enclosing container.
 */
public class LivestreamWebView extends WebView {
    /**
     * Created on the constructing thread and used to post the delayed hide of the controls.
     */
    private Handler handler;
    private Runnable hideControlsTask;
    private boolean controlsVisible;
    private RelativeLayout controlsLayout;
    private boolean controlsAdded;
    private Button moveButton;
    private Button fullscreenButton;
    private Button minimizeButton;
    private ViewGroup enclosingContainer;
    private boolean showOnTouch;
    private boolean dragMode;
    /**
     * Screen size ordered so that shortSide is never larger than longSide, whatever the
     * orientation; set in initSettings.
     */
    private int longSide, shortSide;
    /**
     * Finger position minus the container's left and top margins, recorded at touch down.
     */
    private int dragOffsetX, dragOffsetY;

    /**
     * Needs an Activity context, because initSettings and the chrome client cast getContext() to
     * Activity.
     */
    public LivestreamWebView(Context context) {
        super(context);
        handler = new Handler();
        controlsVisible = false;
        controlsAdded = false;
        showOnTouch = false;
        dragMode = false;
        controlsLayout = null;
        hideControlsTask = () -> hideControls();
        initSettings();
    }

    /**
     * Same setup as the single-argument constructor, except that controlsLayout is left at its
     * default.
     */
    public LivestreamWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();
        controlsVisible = false;
        controlsAdded = false;
        showOnTouch = false;
        dragMode = false;
        hideControlsTask = () -> hideControls();
        initSettings();
    }

    /**
     * Handles download by opening external app
     */
    protected class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength) {
            openExternal(url, mimetype);
        }
    };

    /**
     * This handles the urls and page load events.
     */
    protected class StreamPageClient extends WebViewClient {
        public StreamPageClient() {
        }

        /**
         * Loading the URL here and returning true keeps every navigation inside this view instead
         * of handing it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            onPageLoaded(view, url);
        }
    };

    protected class CustomWebChromeClient extends WebChromeClient {
        /**
         * Multiplies the page's 0 to 100 progress by 1000 to fit the window's 0 to 10000 progress
         * scale.
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            ((Activity)getContext()).setProgress(progress * 1000);

        }
    };

    /**
     * Show controls on touch and, in drag mode, move the enclosing container.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Controls are shown on touch only when showOnTouch is set and they are not already
        // displayed.
        if (!getControlsDisplayed() && showOnTouch) {
            showControls();
        }

        if (dragMode && enclosingContainer != null) {
            final int rX = (int)event.getRawX();
            final int rY = (int)event.getRawY();

            // ACTION_MASK strips the pointer index so the action can be matched. Extra pointers
            // going down or up are ignored.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // The cast assumes the container sits in a RelativeLayout.
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)enclosingContainer.getLayoutParams();
                    // Example: a container at left margin 100 touched at raw x 160 gives an offset
                    // of 60. A move to raw x 200 then sets the margin to 140, keeping the finger
                    // on the same spot of the container.
                    dragOffsetX = rX - lParams.leftMargin;
                    dragOffsetY = rY - lParams.topMargin;
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN:
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)enclosingContainer.getLayoutParams();
                    layoutParams.leftMargin = rX - dragOffsetX;
                    layoutParams.topMargin = rY - dragOffsetY;
                    enclosingContainer.setLayoutParams(layoutParams);
                    break;
            }

            // In drag mode every touch is consumed, so the page itself receives none.
            return true;
        }

        return super.onTouchEvent(event);
    }

    protected void initSettings() {
        // Lets the stream start playing without a tap from the user.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setJavaScriptEnabled(true);

        setWebViewClient(new StreamPageClient());
        setDownloadListener(new DownloadHandler());
        setWebChromeClient(new CustomWebChromeClient());

        Display screen = ((Activity)getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        screen.getSize(size);
        int w = size.x, h = size.y;

        if (w > h) {
            // swap so that w holds the shorter side
            w = w + h;
            h = w - h;
            w = w - h;
        }

        shortSide = w;
        longSide = h;
    }

    /**
     * Show embed controls.
     */
    private void showControls() {
        Log.d("LivestreamWebView", "Showing controls");
        setControlsDisplayed(true);

        // The overlay is added to the parent only once; later calls just make it visible again.
        // Its touch listener passes events through forwardTouch.
        if (!controlsAdded) {
            controlsAdded = true;
            ((ViewGroup)getParent()).addView(controlsLayout);
            controlsLayout.setOnTouchListener((v, event) -> {
                return forwardTouch(v, event);
            });
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        controlsLayout.setVisibility(View.VISIBLE);

        // fade in
        AlphaAnimation a = new AlphaAnimation(0, 1);
        // The fade-in runs for one second, and the hide is posted to run five seconds after this
        // call.
        a.setDuration(1000);
        controlsLayout.clearAnimation();
        controlsLayout.setAnimation(a);

        // fade out timer.
        handler.postDelayed(hideControlsTask, 5000);
    }

    /**
     * Sends overlay touches to onTouchEvent so drag mode and show-on-touch still work over the
     * controls. Returning false leaves the event to the overlay's normal handling.
     */
    private boolean forwardTouch(View v, MotionEvent event) {
        onTouchEvent(event);
        return false;
    }

    /**
     * Fades the overlay out over one second. The overlay is made GONE and the flag cleared only
     * when the animation ends, so during the fade a touch does not start another show.
     */
    private void hideControls() {
        Log.d("LivestreamWebView", "Hiding controls");
        Animation a = new AlphaAnimation(1, 0);
        a.setDuration(1000);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // nothing
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
                // nothing
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                controlsLayout.setVisibility(View.GONE);
                setControlsDisplayed(false);
            }
        });

        controlsLayout.clearAnimation();
        controlsLayout.setAnimation(a);
    }

    /**
     * Synchronized so the flag is read and written under this view's lock.
     */
    private synchronized void setControlsDisplayed(boolean b) {
        controlsVisible = b;
    }

    private synchronized boolean getControlsDisplayed() {
        return controlsVisible;
    }

    public View getFullscreenButton() { return fullscreenButton; }
    public View getMinimizeButton() { return minimizeButton; }
    public View getMoveButton() { return moveButton; }

    /**
     * Called from StreamPageClient.onPageFinished; it does nothing here.
     */
    protected void onPageLoaded(WebView v, String url) {

    }

    /**
     * Open a url in another app.
     */
    protected void openExternal(String url, String mimetype) {
        try{
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.parse(url), mimetype);
            getContext().startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set enclosing container so we can do move operations.
     */
    public void setEnclosingContainer(ViewGroup c) {
        enclosingContainer = c;
    }
}
