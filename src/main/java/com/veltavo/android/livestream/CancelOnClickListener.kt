/*
 * Cancels the dialog on any button press, and one shared instance serves every dialog.
 */
package com.veltavo.android.livestream

import android.content.DialogInterface

object CancelOnClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
