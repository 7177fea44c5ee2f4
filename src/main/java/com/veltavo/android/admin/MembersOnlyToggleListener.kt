/*
 * Handles the members-only switch: records the value in membersOnly, shows or hides
 * membersOnlyMarker, and sends is_members_only as "1" or "0" through a new EditLiveStreamTask. If
 * the request fails, MembersOnlyErrorCallback restores the switch and the flag.
 */
package com.veltavo.android.admin

import android.util.Pair
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.veltavo.ingame.R

class MembersOnlyToggleListener(
        val activity: AdminLiveStreamActivity
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // membersOnlyListenerArmed acts as the guard flag; while false, switch changes send nothing.
        if (activity.membersOnlyListenerArmed) {
            activity.membersOnly = isChecked
            activity.findViewById<LinearLayout>(R.id.membersOnlyMarker).visibility =
                    if (isChecked) View.VISIBLE else View.GONE
            val onError: () -> Unit =
                    MembersOnlyErrorCallback(this, buttonView, isChecked)
            val data = ArrayList<Pair<String, String?>>()
            data.add(Pair("is_members_only", if (isChecked) "1" else "0"))
            // Any edit still held in editTask is cancelled, so the latest toggle supersedes it.
            activity.editTask?.cancel(true)
            activity.editTask = activity.EditLiveStreamTask(data, null, onError)
            activity.editTask!!.execute()
        }
    }
}
