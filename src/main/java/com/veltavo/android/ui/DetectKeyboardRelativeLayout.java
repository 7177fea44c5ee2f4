/*
 * Reports soft keyboard visibility to a single stored listener. On R and above, a draw listener
 * compares IME inset visibility with the last known state and reports only changes. Before R, the
 * window is switched to adjustPan, and every measure pass estimates the keyboard height from the
 * visible display frame and reports the result each time. The context must be an Activity, because
 * window settings are read and changed through it.
 */
package com.veltavo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports soft keyboard visibility, using IME insets on R and above and
 * visible-frame height with adjustPan before that.
 */
public class DetectKeyboardRelativeLayout extends RelativeLayout{
    /**
     * The last state reported by the inset path, so it reports only on change. It starts false, so
     * a hidden keyboard at the first draw reports nothing.
     */
    private boolean keyboardVisible = false;
    /**
     * Reused on every measure pass instead of allocating a new Rect.
     */
    private final Rect visibleFrame = new Rect();
    private KeyboardVisibilityListener keyboardListener;

    public interface KeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectKeyboardRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void checkKeyboardVisibility(KeyboardVisibilityListener listener) {
        try {
            boolean imeVisible = getRootWindowInsets().isVisible(WindowInsets.Type.ime());
            if (imeVisible != keyboardVisible) {
                keyboardVisible = imeVisible;
                listener.onKeyboardVisibilityChanged(imeVisible);
            }
        } catch (NoSuchMethodError e) {
            Activity activity = (Activity) getContext();
            if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        }
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (keyboardListener != null) {
            Activity activity = (Activity) getContext();

            // Runs only under adjustPan, which setKeyboardVisibilityListener sets before R. On R
            // and above it also runs if the window already uses adjustPan, so the listener can
            // then be called from both paths.
            if (activity.getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN) {
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                // For example, a display height of 1920 with frame top 0 and bottom 1920 gives 0,
                // reported as hidden. A frame bottom of 1100 gives 820, which is above 128, so the
                // keyboard is reported visible.
                int keyboardHeight = activity.getWindowManager().getDefaultDisplay().getHeight() - visibleFrame.top -
                        visibleFrame.bottom;

                boolean isVisible = (keyboardHeight > 128);
                keyboardListener.onKeyboardVisibilityChanged(isVisible);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setKeyboardVisibilityListener(KeyboardVisibilityListener listener) {
        this.keyboardListener = listener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Each call adds another draw listener; none are removed here.
            getViewTreeObserver().addOnDrawListener(() -> checkKeyboardVisibility(listener));
        } else {
            Activity activity = (Activity) getContext();
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }
}
