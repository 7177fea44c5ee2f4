/*
 * Tells the activity that bandwidth is low, and StreamConnectionListener posts it to the UI
 * thread.
 */
package com.veltavo.android.livestream

class InsufficientBandwidthRunnable(private val listener: StreamConnectionListener): Runnable {
    override fun run() {
        listener.activity.onBandwidthLow()
    }
}
