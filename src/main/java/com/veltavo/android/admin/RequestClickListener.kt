/*
 * Handles a tap on a go-live request row. It hides the bottom sheet, then sends
 * go_live_pending_user_id set to the entry's user id. On success, RequestBottomBarCallback shows
 * whose response is awaited.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.veltavo.android.model.UserEntry

class RequestClickListener(
        val holder: AdminLiveStreamActivity.RequestViewHolder,
        val entry: UserEntry
) : View.OnClickListener {

    override fun onClick(v: View) {
        val activity: AdminLiveStreamActivity = holder.activity
        activity.bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
        val onComplete: () -> Unit = RequestBottomBarCallback(this)
        val data = ArrayList<Pair<String, String?>>()
        data.add(Pair("go_live_pending_user_id", entry.user.id.toString()))
        // Any edit task still held is cancelled first, so this request supersedes it.
        activity.editTask?.cancel(true)
        activity.editTask = activity.EditLiveStreamTask(data, onComplete, null)
        activity.editTask!!.execute()
    }
}
