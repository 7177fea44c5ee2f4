// Stand-in for Anko: its AlertDialog builder under the minified names the app calls
// (a/b: message by resource/text, f/e: positive/negative button, h: show).
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class AlertDialogBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    fun a(message: Int) {
        builder.setMessage(message)
    }

    fun b(message: CharSequence) {
        builder.setMessage(message)
    }

    fun f(positiveText: Int, callback: (DialogInterface) -> Unit) {
        builder.setPositiveButton(positiveText) { dialog, _ -> callback(dialog) }
    }

    fun e(negativeText: Int, callback: (DialogInterface) -> Unit = { it.dismiss() }) {
        builder.setNegativeButton(negativeText) { dialog, _ -> callback(dialog) }
    }

    fun h(): AlertDialog = builder.show()
}
