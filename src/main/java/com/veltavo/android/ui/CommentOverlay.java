/*
 * Keyboard-aware layout that moves the child with id overlay_body. Its 80dp top margin and 20dp
 * side margins stay fixed, while the bottom margin is 80dp with the soft keyboard hidden and 0
 * while it shows. The keyboard listener from DetectKeyboardRelativeLayout is attached lazily in
 * the first onMeasure, so it only exists once the view has been measured.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.gherbo.R;

public class CommentOverlay extends DetectKeyboardRelativeLayout {
    /**
     * Set once, on the first measure pass, and never cleared.
     */
    private boolean keyboardListenerRegistered;

    public CommentOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setOverlayMargins(boolean keyboardVisible) {
        ViewGroup overlayBody = findViewById(R.id.overlay_body);
        // If no overlay_body child exists, the margin change is skipped silently.
        if (overlayBody != null) {
            float bottom = 80f;
            if (keyboardVisible) {
                bottom = 0f;
            }

            int top = (int) ScreenMetrics.dipToPixels(getContext(), 80);
            int bottomMargin = (int) ScreenMetrics.dipToPixels(getContext(), bottom);
            int sideMargin = (int) ScreenMetrics.dipToPixels(getContext(), 20);

            // The cast requires overlay_body's layout params to be MarginLayoutParams; any other
            // type throws ClassCastException.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) overlayBody.getLayoutParams();
            params.setMargins(sideMargin, top, sideMargin, bottomMargin);
            // Reassigning the params requests a new layout, so the new margins take effect.
            overlayBody.setLayoutParams(params);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Registers the listener on the first measure pass only; on R and above each call adds
        // another draw listener.
        if (!keyboardListenerRegistered) {
            keyboardListenerRegistered = true;
            setKeyboardVisibilityListener(keyboardVisible -> setOverlayMargins(keyboardVisible));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
