/*
 * Runs when the end-stream dialog is confirmed: it shows a progress dialog and starts an edit
 * request that sets is_live to "0". Any edit task already running is cancelled and replaced, and
 * EndStreamCallback receives the dialog so it can dismiss it later.
 */
package com.veltavo.android.admin

import android.app.ProgressDialog
import android.content.DialogInterface
import android.util.Pair
import com.veltavo.gherbo.R

/**
 * Perform work before calling back to signify end of stream
 */
internal class EndButtonDialogAction constructor(
        private val activity: AdminLiveStreamActivity

): (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        // make end stream call
        val nameValuePairs = ArrayList<Pair<String, String?>>()
        nameValuePairs.add(Pair("is_live", "0"))

        val progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.text_live_stream_ending))

        val callback = EndStreamCallback(activity, progressDialog)
        activity.editTask?.cancel(true)
        // The same EndStreamCallback fills both callback arguments of the task.
        activity.editTask = activity.EditLiveStreamTask(nameValuePairs, callback, callback)
        activity.editTask!!.execute()

    }
}
