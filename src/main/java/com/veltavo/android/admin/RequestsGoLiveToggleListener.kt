/*
 * Handles the can-request-to-go-live switch: stores the value in canRequestGoLive and sends
 * can_request_to_go_live as "1" or "0". No views change here, and on failure
 * RequestsGoLiveErrorCallback flips the switch and the flag back.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.widget.CompoundButton

class RequestsGoLiveToggleListener(
        val activity: AdminLiveStreamActivity
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // requestsGoLiveListenerArmed is the guard that stops the revert from sending another request.
        if (activity.requestsGoLiveListenerArmed) {
            activity.canRequestGoLive = isChecked
            val onError: () -> Unit = RequestsGoLiveErrorCallback(this, buttonView, isChecked)
            val data = ArrayList<Pair<String, String?>>()
            data.add(Pair("can_request_to_go_live", if (isChecked) "1" else "0"))
            // Cancels any edit task still held before replacing it, so the latest toggle
            // supersedes it.
            activity.editTask?.cancel(true)
            activity.editTask = activity.EditLiveStreamTask(data, null, onError)
            activity.editTask!!.execute()
        }
    }
}
