/*
 * Loads older comments page by page when a scrolled view reaches its end. onScrollChange starts at
 * most one LoadMoreCommentsTask at a time. The task fetches the comments after the last one held
 * in the model, appends them and notifies the TimelineListener, or shows an error dialog. loadTask
 * marks a request in flight, while loading stays true after an empty page so no further loads
 * start.
 */
package com.veltavo.android.timeline

import android.app.Activity
import android.app.AlertDialog
import android.os.AsyncTask
import android.view.View
import com.veltavo.android.model.ApiModel
import com.veltavo.android.model.Comment
import com.veltavo.android.proxy.MySeatApiClient
import com.veltavo.android.proxy.MySeatApiException

class CommentsScrollListener(private val activity: Activity, private val typeUrl: String, private val model: ApiModel, private val onAppendCommentsListener: TimelineListener) : View.OnScrollChangeListener {

    /**
     * Non-null only while a request runs; onPostExecute clears it.
     */
    private var loadTask: LoadMoreCommentsTask? = null
    /**
     * Set once the server returns an empty page and never reset in this class.
     */
    private var loading: Boolean = false

    /**
     * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so loadTask is not
     * cleared and this listener starts no further load.
     */
    fun cancelLoad() {
        if (loadTask != null) {
            loadTask!!.cancel(true)
        }
    }

    override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        if (v != null) {
            // canScrollVertically(1) is false once the view cannot scroll further down, which is
            // the trigger for loading more.
            val topNotReached = v.canScrollVertically(1)
            if (!topNotReached) {
                if (loadTask == null) {
                    // Loading only starts once the model holds at least 25 comments.
                    if (model.comments.size > 24) {
                        if (!loading) {
                            onAppendCommentsListener.onLoadingStarted()
                            loadTask = LoadMoreCommentsTask()
                            loadTask!!.execute()
                        }
                    }
                }
            }
        }
    }

    private inner class LoadMoreCommentsTask : AsyncTask<Void,Void,List<Comment>?>() {

        private var error: MySeatApiException? = null

        override fun doInBackground(vararg params: Void): List<Comment>? {
            try {
                // The id of the last held comment is the cursor. last() would throw on an empty
                // list, but the size check in onScrollChange ensures at least 25 entries.
                return MySeatApiClient.getInstanceWithTask(activity, this).getComments(typeUrl, model.id, model.comments.last().id)
            } catch (e: MySeatApiException) {
                error = e
                return null
            }
        }

        override fun onPostExecute(list: List<Comment>?) {
            super.onPostExecute(list)
            loadTask = null
            if (list != null) {
                // An empty page ends paging: loading becomes true and only a refresh callback is
                // sent.
                if (list.isEmpty()) {
                    loading = true
                    onAppendCommentsListener.onDataRefreshed()
                } else {
                    model.comments.addAll(list)
                    onAppendCommentsListener.onPostUpdated(model)
                }
            }
            if (error != null) {
                val builder = AlertDialog.Builder(activity).setTitle("Error")
                builder.setMessage(error!!.message).setPositiveButton("OK", null).show()
            }
        }
    }
}
