package com.veltavo.android.admin

import android.widget.CompoundButton

class RequestsGoLiveErrorCallback(
        private val listener: RequestsGoLiveToggleListener,
        private val buttonView: CompoundButton,
        private val isChecked: Boolean
) : () -> Unit {

    /**
     * Undoes a failed change to the can-request-to-go-live switch.
     */
    override fun invoke() {
        val activity: AdminLiveStreamActivity = listener.activity
        // Revert the switch while the listener is disabled so it does not send another request
        activity.requestsGoLiveListenerArmed = false
        buttonView.isChecked = !isChecked
        activity.requestsGoLiveListenerArmed = true
        // canRequestGoLive holds this switch's value.
        activity.canRequestGoLive = !isChecked
    }
}
