/*
 * A LinearLayout whose touch routing depends on one public flag, enableTouchEvents, which callers
 * can toggle at runtime.
 */
package com.veltavo.android.ui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * Swallows all touch events meant for its children unless
 * [enableTouchEvents] is set.
 */
class InterceptTouchLinearLayout : LinearLayout {

    constructor(context: Context, attributeSet: AttributeSet, defStyle:Int) : super(context,attributeSet, defStyle)
    constructor(context: Context, attributeSet: AttributeSet) : super(context,attributeSet)

    var enableTouchEvents = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (enableTouchEvents) {
            super.onInterceptTouchEvent(ev)
        } else {
            // Returning true claims the gesture for this layout, so children receive none of it
            // while the flag is false.
            true
        }
    }
}
