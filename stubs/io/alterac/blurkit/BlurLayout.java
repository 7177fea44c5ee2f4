// Stand-in for blurkit: the blurred overlay layout; it lays out and draws its children as a FrameLayout.
package io.alterac.blurkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Draws no blur, unlike blurkit's BlurLayout.
 */
public class BlurLayout extends FrameLayout {
    public BlurLayout(Context context) {
        super(context);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
