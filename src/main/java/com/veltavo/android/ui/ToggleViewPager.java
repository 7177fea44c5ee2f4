/*
 * ViewPager whose swipe paging can be switched off and on. While locked, both touch hooks return
 * false without calling the superclass, so the pager neither takes touches from its children nor
 * scrolls. Code-driven page changes such as reset() still work.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ToggleViewPager extends ViewPager
{
    private boolean swipeLocked = false;

    public ToggleViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void toggleSwipeLock()
    {
        // Flips the current state, so callers must keep track of it; no method sets an explicit
        // value.
        swipeLocked = !swipeLocked;
    }

    /**
     * Back to the first page, the home tab.
     */
    public void reset()
    {
        setCurrentItem(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (!swipeLocked)
        {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!swipeLocked)
        {
            return super.onTouchEvent(event);
        }
        return false;
    }
}
