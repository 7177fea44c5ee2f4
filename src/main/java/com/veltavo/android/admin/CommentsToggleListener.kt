/*
 * Reacts to the comments switch by updating commentsEnabledPrior and the comment views at once,
 * then sending is_comments_enabled as "1" or "0" through a new EditLiveStreamTask. The view change
 * happens before the reply, so CommentsErrorCallback reverts it if the request fails.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltavo.ingame.R

class CommentsToggleListener(
        val activity: AdminLiveStreamActivity
) : CompoundButton.OnCheckedChangeListener {

    /**
     * Acts only while commentsListenerArmed is true, so the programmatic revert in the error callback
     * sends no request.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (activity.commentsListenerArmed) {
            activity.commentsEnabledPrior = isChecked
            activity.findViewById<LinearLayout>(R.id.commentContainer).visibility =
                    if (isChecked) View.VISIBLE else View.INVISIBLE
            activity.findViewById<RecyclerView>(R.id.commentsRecycler).visibility =
                    if (isChecked) View.VISIBLE else View.GONE
            val onError: () -> Unit = CommentsErrorCallback(this, buttonView, isChecked)
            val data = ArrayList<Pair<String, String?>>()
            data.add(Pair("is_comments_enabled", if (isChecked) "1" else "0"))
            // Any edit task still held is cancelled before this one replaces it in editTask, so a
            // quick second toggle supersedes the first request.
            activity.editTask?.cancel(true)
            activity.editTask = activity.EditLiveStreamTask(data, null, onError)
            activity.editTask!!.execute()
        }
    }
}
