/*
 * Tells the activity that bandwidth has recovered, and StreamConnectionListener posts it to the UI
 * thread.
 */
package com.veltavo.android.livestream

class SufficientBandwidthRunnable(private val listener: StreamConnectionListener): Runnable {
    override fun run() {
        listener.activity.onBandwidthRecovered()
    }
}
