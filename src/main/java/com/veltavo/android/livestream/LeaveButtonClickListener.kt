/*
 * Asks the user to confirm leaving the video. "Yes" goes to LeaveConfirmListener, and "no" only
 * dismisses the dialog because it has no listener.
 */
package com.veltavo.android.livestream

import android.app.AlertDialog
import android.view.View
import com.veltavo.gherbo.R

class LeaveButtonClickListener(val activity: ClientLiveStreamActivity): View.OnClickListener {
    override fun onClick(view: View) {
        val confirm_dialog = AlertDialog.Builder(activity)
        confirm_dialog.setTitle(R.string.title_leave_video)
        confirm_dialog.setMessage(R.string.message_leave_video).setPositiveButton(R.string.yes, LeaveConfirmListener(this)).setNegativeButton(R.string.no, null)
        val confirm_dialog_box = confirm_dialog.create()
        confirm_dialog_box.show()
    }
}
