/*
 * Dialog button listener that cancels the dialog whichever button is pressed.
 */
package com.veltavo.android.admin

import android.content.DialogInterface

object CancelClickListenerA : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
