/*
 * Sends an edit that sets go_live_pending_user_id to an empty string, after cancelling any held
 * edit task. On success, PendingSuccessCallback hides the bottom bar that shows the waiting
 * request.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.view.View

class PendingClickListener(
        internal val activity: AdminLiveStreamActivity
) : View.OnClickListener {

    override fun onClick(v: View) {
        val onComplete: () -> Unit = PendingSuccessCallback(this)
        val data = ArrayList<Pair<String, String?>>()
        data.add(Pair("go_live_pending_user_id", ""))
        activity.editTask?.cancel(true)
        activity.editTask = activity.EditLiveStreamTask(data, onComplete, null)
        activity.editTask!!.execute()
    }
}
