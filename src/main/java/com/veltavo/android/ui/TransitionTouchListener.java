/*
 * Drives a TransitionDrawable from touch events: press and move play the transition forward over
 * 500 ms, and release or cancel reverse it over 500 ms.
 */
package com.veltavo.android.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.TransitionDrawable;
import android.view.MotionEvent;
import android.view.View;

public class TransitionTouchListener implements View.OnTouchListener
{
    private TransitionDrawable transition;

    public TransitionTouchListener(TransitionDrawable transition)
    {
        this.transition = transition;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
        {
            transition.startTransition(500);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            transition.reverseTransition(500);
        }
        // Returning false leaves the event unconsumed, so the view's own click and touch handling
        // still runs.
        return false;
    }
}
