/*
 * Toggles the like state of a model with an optimistic update. The count and flag change first and
 * the listener is told on the UI thread; only then does the server call run in the background. If
 * that call throws, onPostExecute flips the state back, notifies the listener again and shows an
 * error dialog, unless the activity is finishing.
 */
package com.veltavo.android.timeline

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.AsyncTask
import com.veltavo.android.model.ApiModel
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException

class LikeToggleTask(private val context: Context, private val model: ApiModel, private val itemUpdatedListener: ResultListener) : AsyncTask<Void, Void, Void>() {

    private var error: MySeatApiException? = null

    /**
     * The context is cast to Activity without a check, so the task needs an Activity context.
     * Example: likeCount 5 with isHasLiked true becomes 4 and false before setLiked is called.
     */
    override fun doInBackground(vararg params: Void): Void? {

        try {
            if (model.isHasLiked) {
                model.likeCount -= 1
                model.isHasLiked = false
                val runnable = Runnable { itemUpdatedListener.onItemLoaded(model) }
                (context as Activity).runOnUiThread(runnable)
                MySeatApiClient.getInstanceWithTask(context, this).setLiked(model, true)
            } else {
                model.likeCount += 1
                model.isHasLiked = true
                val runnable = Runnable { itemUpdatedListener.onItemLoaded(model) }
                (context as Activity).runOnUiThread(runnable)
                MySeatApiClient.getInstanceWithTask(context, this).setLike(model, true)
            }
        } catch (e: MySeatApiException) {
            error = e
        }

        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        super.onPostExecute(aVoid)

        // A finishing activity skips both the revert and the dialog, so the model keeps the
        // optimistic state.
        if (context is Activity) {
            if (context.isFinishing) {
                return
            }
        }
        if (error != null) {
            // revert the optimistic toggle
            if (model.isHasLiked) {
                model.likeCount -= 1
                model.isHasLiked = false
            } else {
                model.likeCount += 1
                model.isHasLiked = true
            }
            itemUpdatedListener.onItemLoaded(model)
            val builder = AlertDialog.Builder(context).setTitle("Error")
            builder.setMessage(error!!.message).setPositiveButton("OK", null).show()
        }
    }
}
