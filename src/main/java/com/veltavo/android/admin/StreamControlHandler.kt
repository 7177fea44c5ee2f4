package com.veltavo.android.admin

import android.view.View
import android.widget.TextView
import com.veltavo.android.livestream.StreamingCommentActivity
import com.veltavo.android.util.PrefsStore
import com.veltavo.ingame.R
import com.veldano.streaming.R5Stream
import com.veldano.streaming.view.R5VideoView

/**
 * Provide custom handling of screen taps (multi taps)
 *  - 2 - Toggle video capture
 *  - 5 - Toggle test mode / display test label
 *  - 6 - Toggle debug logging
 */
class StreamControlHandler
constructor(
        private val activity: AdminLiveStreamActivity
) : StreamingCommentActivity.DoubleTapListener() {
    // Only counts of 2, 5 and 6 act; every other count is ignored.
    override fun onMultiTap(tapCount: Int) {

        when (tapCount) {

            // double taps toggle the camera
            2 -> activity.publishService?.toggleCamera()

            // five taps toggle test mode
            5 -> {
                activity.useTestChannel = !activity.useTestChannel
                // Persisted, so the toggled mode outlives this screen.
                PrefsStore.setLivestreamTestMode(activity.useTestChannel)
                // With the label disabled, test mode still toggles and is saved, but nothing
                // visible changes.
                if (!activity.allowComments) {
                    val labelTest: TextView = activity.findViewById(R.id.labelTest)
                    labelTest.visibility = if (activity.useTestChannel) View.VISIBLE else View.GONE
                }

            }

            // toggle debug logging and show display
            6 -> {
                activity.isDebugLogging = !activity.isDebugLogging
                PrefsStore.setLivestreamDebugMode(activity.isDebugLogging)
                // Only the log level of an existing stream changes; with no stream, the flag
                // is saved and the debug view is updated anyway.
                if (activity.isDebugLogging) {
                    activity.stream?.setLogLevel(R5Stream.LOG_LEVEL_DEBUG)
                } else {
                    activity.stream?.setLogLevel(R5Stream.LOG_LEVEL_INFO)
                }
                val clientVideoView: R5VideoView = activity.findViewById(R.id.clientVideoView)
                clientVideoView.showDebugView(activity.isDebugLogging)
            }
        }

    }
}
