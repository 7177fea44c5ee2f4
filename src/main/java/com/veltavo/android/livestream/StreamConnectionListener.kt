/*
 * Watches the stream connection. When streaming starts, it sets the buffer time to 0.2 and sends a
 * subscribe request for this user's stream name. For bandwidth status messages, it posts UI
 * updates to the main thread. The success and error handlers keep this listener so they can reach
 * the activity.
 */
package com.veltavo.android.livestream

import android.util.Log
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veldano.streaming.event.R5ConnectionEvent
import com.veldano.streaming.event.R5ConnectionListener

class StreamConnectionListener(val activity: ClientLiveStreamActivity) : R5ConnectionListener {
    override fun onConnectionEvent(event: R5ConnectionEvent) {
        if (event.name() == R5ConnectionEvent.START_STREAMING.name()) {
            val userId = MySeatApi.getInstance(activity).userId.toString()
            val config = activity.stream!!.connection.configuration
            config.bufferTime = .2f
            val successHandler = ConnectSuccessHandler(this, userId)
            val errorHandler = ConnectErrorHandler(this)
            // For example, topic "match" and user id 42 give "match-42_1".
            val streamName = activity.streamTopic + "-" + userId + "_1"
            // scope must be non-null at this point, because !! throws otherwise. The request gets
            // separate handlers for the success and failure results.
            activity.subscribeTask = activity.SubscribeRequestTask(streamName, activity.liveStream!!.scope!!, successHandler, errorHandler)
            activity.subscribeTask!!.execute()
            Log.i(
                activity.javaClass.toString(),
                "STREAM 1 BUFFER TIME = " + activity.stream!!.connection.configuration.bufferTime)
        } else if (event.name() == R5ConnectionEvent.NET_STATUS.name()) {
            // Only these two video bandwidth messages are acted on, and any other NET_STATUS
            // message is ignored.
            if (event.message == "NetStream.Play.SufficientBW.Video") {
                activity.runOnUiThread(SufficientBandwidthRunnable(this))
            } else if (event.message == "NetStream.Play.InSufficientBW.Video") {
                activity.runOnUiThread(InsufficientBandwidthRunnable(this))
            }
        }
    }
}
