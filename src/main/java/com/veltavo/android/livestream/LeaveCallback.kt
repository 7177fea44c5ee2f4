/*
 * Callback handed to the leave edit task that marks the host inactive and reports the stream
 * stopped.
 */
package com.veltavo.android.livestream

class LeaveCallback(private val listener: LeaveConfirmListener): () -> Unit {
    override fun invoke() {
        val button = listener.button
        val activity = button.activity
        activity.hostActive = false
        activity.onStreamStopped()
    }
}
