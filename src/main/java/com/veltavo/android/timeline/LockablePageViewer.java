package com.veltavo.android.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager that can lock or unlock horizontal scrolling
 */
public class LockablePageViewer extends ViewPager {
    private boolean swipeEnabled = true;

    public LockablePageViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pager's own scrolling and touch handling run only when swipeEnabled
     * is true. When it is false, every gesture is refused.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (swipeEnabled ) {
            return super.canScrollHorizontally(direction);
        }
        return  false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        }

        return false;
    }

    /**
     * Sets the flag that the three overrides above check.
     */
    public void setSwipeable(boolean enabled) {
        swipeEnabled = enabled;
    }
}
