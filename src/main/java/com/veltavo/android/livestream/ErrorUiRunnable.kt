/*
 * Undoes the stream setup on the UI thread after a connect error: it hides the bottom sheet,
 * cancels the countdown, stops publishing and reports the stream stopped.
 */
package com.veltavo.android.livestream

import com.google.android.material.bottomsheet.BottomSheetBehavior

class ErrorUiRunnable(private val handler: ConnectErrorHandler): Runnable {
    override fun run() {
        val activity = handler.listener.activity
        activity.sheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        activity.countdownTimer!!.cancel()
        activity.publishService!!.stopPublishing()
        activity.onStreamStopped()
    }
}
