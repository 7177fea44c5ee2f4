/*
 * Stops publishing and cancels any subscribe request on back. It then goes back directly when the
 * user has no live request of their own, or first replaces the end-live task and runs it.
 */
package com.veltavo.android.livestream

import android.view.View

class BackButtonClickListener(val activity: ClientLiveStreamActivity) : View.OnClickListener{
    override fun onClick(v: View) {
        if (activity.publishService != null) {
            activity.publishService!!.stopPublishing()
        }
        if (activity.subscribeTask != null) {
            activity.subscribeTask!!.cancel(true)
        }
        if (activity.findOwnLiveRequest() == null) {
            activity.onBackPressed()
        } else {
            // Only one end-live task is kept: a running one is cancelled first, and the new one
            // gets BackPressedAction, which wraps onBackPressed.
            if (activity.endLiveTask != null) {
                activity.endLiveTask!!.cancel(true)
            }
            activity.endLiveTask = activity.EndLiveTask(BackPressedAction(this))
            activity.endLiveTask!!.execute()
        }
    }
}
