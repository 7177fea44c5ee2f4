/*
 * Sends a new comment to the API in the background, choosing the endpoint by the model's concrete
 * type. On the UI thread it then puts the returned comment at the front of the model's comment
 * list, raises its count and notifies the listener. A MySeatApiException caught in the background
 * is stored in a field and shown as an alert dialog once the task finishes.
 */
package com.veltavo.android.timeline

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask

import com.veltavo.android.model.ApiModel
import com.veltavo.android.model.Comment
import com.veltavo.android.model.GalleryMedia
import com.veltavo.android.model.Memory
import com.veltavo.android.model.SponsoredPost
import com.veltavo.android.model.Track
import com.veltavo.android.model.Video
import com.veltavo.android.proxy.MySeatApiClient as MySeatApi
import com.veltavo.android.proxy.MySeatApiException

import java.util.Date

class AddCommentTask(
    private val activity: Activity,
    private val onAppendCommentsListener: TimelineListener,
    private val model: ApiModel,
    private val commentText: String
) : AsyncTask<Void, Void, Comment>() {
    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private var apiException: MySeatApiException? = null
    override fun doInBackground(vararg params: Void): Comment? {
        var response: Comment? = null
        // The comment is sent with id 0L and the current time, and its author is whatever
        // userOrNull returns, which may be null.
        val comment = Comment(
            0L,
            commentText,
            Date(),
            MySeatApi.getInstanceWithTask(activity, this).userOrNull
        )
        try {
            // A model that matches none of these five types leaves response null, so nothing is
            // added and no dialog is shown.
            if (model is Memory) {
                response =
                    MySeatApi.getInstanceWithTask(activity, this).addMemoryComment(
                        model,
                        comment
                    )
            } else if (model is SponsoredPost) {
                response = MySeatApi.getInstanceWithTask(activity, this)
                    .addSponsoredPostComment(model, comment)
            } else if (model is Track) {
                response = MySeatApi.getInstanceWithTask(activity, this).addTrackComment(
                    model,
                    comment
                )
            } else if (model is Video) {
                response = MySeatApi.getInstanceWithTask(activity, this).postVideoComment2(
                    model,
                    comment
                )
            } else if (model is GalleryMedia) {
                response =
                    MySeatApi.getInstanceWithTask(activity, this).addGalleryComment(
                        model,
                        comment
                    )
            }
        } catch (e: MySeatApiException) {
            // Only MySeatApiException is caught here, and response stays null, so onPostExecute
            // shows the dialog but adds nothing.
            apiException = e
        }
        return response
    }

    override fun onPostExecute(comment: Comment?) {
        super.onPostExecute(comment)
        if (comment != null) {
            // Inserted at index 0 so the newest comment comes first; commentCount is raised by one
            // on its own rather than read from the list size.
            model.comments.add(0, comment)
            model.commentCount = model.commentCount + 1
            onAppendCommentsListener.onCommentAppended(model)
        }
        if (apiException != null) {
            AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(apiException!!.message)
                .setPositiveButton("OK", null)
                .show()
        }
    }
}
