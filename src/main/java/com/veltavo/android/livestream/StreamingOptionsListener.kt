/*
 * Turns multi-tap counts on the stream view into two settings, test channel and debug logging.
 * Each new value is saved through PrefsStore and applied to the open screen at once. Tap counts
 * other than five or six change nothing.
 */
package com.veltavo.android.livestream

import android.view.View
import android.widget.TextView
import com.veltavo.android.util.PrefsStore
import com.veltavo.ingame.R
import com.veldano.streaming.R5Stream
import com.veldano.streaming.view.R5VideoView

class StreamingOptionsListener(private val activity: ClientLiveStreamActivity): StreamingCommentActivity.DoubleTapListener() {
    // Five taps toggle the test channel, six taps toggle debug logging
    override fun onMultiTap(count: Int) {
        if (count == 5) {
            activity.useTestChannel = !activity.useTestChannel
            PrefsStore.setLivestreamTestMode(activity.useTestChannel)
            // Applies only when comments are off. The test label visibility follows the new mode.
            // Pending handler posts are dropped, any running stream info task is cancelled, and a
            // fresh StreamInfoTask starts, so only one runs.
            if (!activity.allowComments) {
                val test_label = activity.findViewById<View>(R.id.labelTest) as TextView
                test_label.visibility = if (activity.useTestChannel) View.VISIBLE else View.GONE
                activity.handler.removeCallbacksAndMessages(null)
                if (activity.streamInfoTask != null) {
                    activity.streamInfoTask!!.cancel(true)
                }
                activity.streamInfoTask = activity.StreamInfoTask()
                activity.streamInfoTask!!.execute()
            }
        } else if (count == 6) {
            activity.isDebugLogging = !activity.isDebugLogging
            PrefsStore.setLivestreamDebugMode(activity.isDebugLogging)
            (activity.findViewById<View>(R.id.clientVideoView) as R5VideoView).showDebugView(activity.isDebugLogging)
            (activity.findViewById<View>(R.id.clientVideoView2) as R5VideoView).showDebugView(activity.isDebugLogging)
            // Both video views show or hide their debug overlay to match the flag. The stream log
            // level switches between debug and info, but only when a stream exists.
            if (activity.isDebugLogging) {
                if (activity.stream != null) {
                    activity.stream!!.setLogLevel(R5Stream.LOG_LEVEL_DEBUG)
                }
            } else {
                if (activity.stream != null) {
                    activity.stream!!.setLogLevel(R5Stream.LOG_LEVEL_INFO)
                }
            }
        }
    }
}
