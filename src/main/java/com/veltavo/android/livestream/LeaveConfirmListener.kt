/*
 * On confirmation, sends an edit that sets the current live user id to an empty string, passing
 * LeaveCallback so the activity can mark the host inactive.
 */
package com.veltavo.android.livestream

import android.content.DialogInterface
import android.util.Pair

class LeaveConfirmListener(val button: LeaveButtonClickListener): DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val callback = LeaveCallback(this)
        val properties: MutableList<Pair<String, String?>> = ArrayList()
        properties.add(Pair("go_live_current_user_id", ""))
        val activity = button.activity
        // Only one edit task is kept, so an older one is cancelled before the new one starts.
        if (activity.editTask != null) {
            activity.editTask!!.cancel(true)
        }
        activity.editTask = activity.EditLiveStreamTask(properties, callback, null)
        activity.editTask!!.execute()
    }
}
