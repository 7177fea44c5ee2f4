package com.veltavo.android.timeline

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask

import com.veltavo.android.model.ApiModel
import com.veltavo.android.model.Appearance
import com.veltavo.android.model.Comment
import com.veltavo.android.model.LiveStream
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException

import java.util.Date

/**
 * Posts the comment text given to execute() on an appearance or a live stream, then hands the
 * updated model to the listener.
 */
class PostCommentTask @JvmOverloads constructor(
    private val activity: Activity,
    private val model: ApiModel?,
    private val listener: ResultListener,
    private val showError: Boolean = true
) : AsyncTask<String, Void, ApiModel>() {
    private var apiException: MySeatApiException? = null

    override fun doInBackground(vararg params: String): ApiModel? {
        val api = MySeatApiClient.getInstanceWithTask(activity, this)
        val comment = Comment(0L, params[0], Date(), api.userOrNull)
        try {
            if (model is Appearance) {
                model.comments = api.postAppearanceComment(model, comment)
                model.commentCount = model.comments.size
                return model
            } else if (model is LiveStream) {
                return api.addLiveStreamComment(model, comment)
            }
        } catch (e: MySeatApiException) {
            apiException = e
        }
        return null
    }

    override fun onPostExecute(result: ApiModel?) {
        super.onPostExecute(result)
        if (result != null) {
            listener.onItemLoaded(result)
        } else if (apiException != null && showError) {
            AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(apiException!!.message)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
