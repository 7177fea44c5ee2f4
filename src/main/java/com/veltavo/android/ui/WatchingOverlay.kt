/*
 * A LinearLayout that only fixes its orientation to vertical; it has a single three-argument
 * constructor.
 */
package com.veltavo.android.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class WatchingOverlay(context: Context, attrs: AttributeSet, defStyle: Int) : LinearLayout(context, attrs, defStyle) {

    init {
        orientation = VERTICAL
    }
}
