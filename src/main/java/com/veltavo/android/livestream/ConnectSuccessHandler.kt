/*
 * After a successful connect call, sends an edit that sets the current user id and an empty
 * pending user id. It then starts a new end-live task with no callback.
 */
package com.veltavo.android.livestream

import android.util.Pair
import org.json.JSONObject

class ConnectSuccessHandler(private val listener: StreamConnectionListener, private val currentUserId: String): (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        val activity = listener.activity
        val properties: MutableList<Pair<String, String?>> = ArrayList()
        properties.add(Pair("go_live_current_user_id", currentUserId))
        properties.add(Pair("go_live_pending_user_id", ""))
        // Each task field holds at most one task, so a running task is cancelled before it is
        // replaced.
        if (activity.editTask != null) {
            activity.editTask!!.cancel(true)
        }
        activity.editTask = activity.EditLiveStreamTask(properties, null, null)
        activity.editTask!!.execute()
        if (activity.endLiveTask != null) {
            activity.endLiveTask!!.cancel(true)
        }
        activity.endLiveTask = activity.EndLiveTask(null)
        activity.endLiveTask!!.execute()
    }
}
