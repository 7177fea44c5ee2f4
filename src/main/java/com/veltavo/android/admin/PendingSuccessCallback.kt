/*
 * Success handler for the pending-request edit. It hides the bottom bar that
 * RequestBottomBarCallback shows after a request is picked.
 */
package com.veltavo.android.admin

import android.view.View
import android.widget.RelativeLayout
import com.veltavo.ingame.R

class PendingSuccessCallback(
        private val listener: PendingClickListener
) : () -> Unit {

    override fun invoke() {
        val activity: AdminLiveStreamActivity = listener.activity
        activity.findViewById<RelativeLayout>(R.id.bottomBar).visibility = View.GONE
    }
}
