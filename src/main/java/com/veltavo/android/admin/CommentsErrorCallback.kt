/*
 * Error handler for a failed comments toggle. The edit task runs it, and it puts the switch, the
 * activity's commentsEnabledPrior flag and the comment views back to their state before the user's
 * change.
 */
package com.veltavo.android.admin

import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.veltavo.ingame.R

class CommentsErrorCallback(
        private val listener: CommentsToggleListener,
        private val buttonView: CompoundButton,
        private val isChecked: Boolean
) : () -> Unit {

    override fun invoke() {
        val activity: AdminLiveStreamActivity = listener.activity
        // Revert the switch while the listener is disabled so it does not send another request
        activity.commentsListenerArmed = false
        buttonView.isChecked = !isChecked
        activity.commentsListenerArmed = true
        activity.commentsEnabledPrior = !isChecked
        // This is the listener's mapping in reverse. A failed enable (isChecked true) hides the
        // input row as INVISIBLE and the list as GONE, and a failed disable shows both again.
        activity.findViewById<LinearLayout>(R.id.commentContainer).visibility =
                if (isChecked) View.INVISIBLE else View.VISIBLE
        activity.findViewById<RecyclerView>(R.id.commentsRecycler).visibility =
                if (isChecked) View.GONE else View.VISIBLE
    }
}
