package com.veltavo.android.admin

import android.widget.CompoundButton

class MembersOnlyErrorCallback(
        private val listener: MembersOnlyToggleListener,
        private val buttonView: CompoundButton,
        private val isChecked: Boolean
) : () -> Unit {

    /**
     * Undoes a failed members-only change, with the listener guard off during the revert.
     */
    override fun invoke() {
        val activity: AdminLiveStreamActivity = listener.activity
        // Revert the switch while the listener is disabled so it does not send another request
        activity.membersOnlyListenerArmed = false
        buttonView.isChecked = !isChecked
        activity.membersOnlyListenerArmed = true
        activity.membersOnly = !isChecked
    }
}
