/*
 * Sends an edit that sets go_live_current_user_id to an empty string, after cancelling any edit
 * task still held. On success, GoLiveCallback stops the stream, and no error handler is passed.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.view.View

class GoLiveClickListener(
        internal val activity: AdminLiveStreamActivity
) : View.OnClickListener {

    override fun onClick(v: View) {
        val onComplete: () -> Unit = GoLiveCallback(this)
        val data = ArrayList<Pair<String, String?>>()
        data.add(Pair("go_live_current_user_id", ""))
        activity.editTask?.cancel(true)
        activity.editTask = activity.EditLiveStreamTask(data, onComplete, null)
        activity.editTask!!.execute()
    }
}
