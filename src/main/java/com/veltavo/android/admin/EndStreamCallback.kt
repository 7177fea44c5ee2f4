/*
 * Switches AdminLiveStreamActivity to its ended state after the end-stream request. It stops the
 * stream and the camera preview, hides the live control rows, and shows the last preview frame
 * scaled into the blurred background. It then shows the terminated panel and close button, hides
 * the low-bandwidth indicator, and dismisses the progress dialog opened by EndButtonDialogAction.
 * It reads and changes the activity's views and fields directly, so it has to run on the main
 * thread.
 */
package com.veltavo.android.admin

import android.app.ProgressDialog
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.veltavo.ingame.R

/**
 * Cleanup code after the live stream has ended.
 */
internal class EndStreamCallback constructor(
        private val activity: AdminLiveStreamActivity,
        private val progressDialog: ProgressDialog
): () -> Unit {
    override fun invoke() {
        // Stop the stream and the publishing service
        activity.stream?.stop()
        activity.publishService?.stopPreview()

        // Make UI changes and cleanup
        val lowerMiddleRow: LinearLayout = activity.findViewById(R.id.lowerMiddleRow)
        lowerMiddleRow.visibility = View.GONE
        val afterStartButtons: LinearLayout = activity.findViewById(R.id.afterStartButtons)
        afterStartButtons.visibility = View.GONE
        val panelItems: LinearLayout = activity.findViewById(R.id.panelItems)
        panelItems.visibility = View.GONE
        val topRightItems: LinearLayout = activity.findViewById(R.id.topRightItems)
        topRightItems.visibility = View.GONE

        // Show the last preview frame as the background
        val cameraBack = activity.findViewById<TextureView>(R.id.preview).bitmap!!
        val blurredFrame = activity.findViewById<ImageView>(R.id.blurredFrame)
        activity.showScaledImage(cameraBack, blurredFrame)

        // Show stream terminated UI
        val containerStreamTerminated: LinearLayout = activity.findViewById(R.id.containerStreamTerminated)
        containerStreamTerminated.visibility = View.VISIBLE
        val bgEndedX = activity.findViewById<ImageView>(R.id.bgEndedX)
        bgEndedX.visibility = View.VISIBLE
        val btnClose = activity.findViewById<ImageView>(R.id.btnClose)
        btnClose.visibility = View.VISIBLE

        activity.hideLowBandwidth()

        // The dialog is dismissed last, so it stays on screen until all the view changes above are
        // done.
        progressDialog.dismiss()
    }
}
