package com.veltavo.android.admin

import android.content.DialogInterface

/**
 * Perform no work. Simply return to dismiss.
 */
internal object NoOpDialogAction : (DialogInterface) -> Unit
{
    // Used where a dialog button only needs to close the dialog.
    override fun invoke(dialogInterface: DialogInterface) {
        // don't need to do anything
    }
}
