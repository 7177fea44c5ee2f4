/*
 * Success handler for the go-live edit: stops any secondary stream, then calls the activity's
 * onStreamStopped.
 */
package com.veltavo.android.admin

class GoLiveCallback(
        private val listener: GoLiveClickListener
) : () -> Unit {

    override fun invoke() {
        val activity = listener.activity
        activity.secondaryStream?.stop()
        activity.onStreamStopped()
    }
}
