// Stand-in for Anko: Context.toast shows a short Toast.
package org.jetbrains.anko

import android.content.Context
import android.widget.Toast

fun Context.toast(message: Int): Toast = a.a(this, message)

fun Context.toast(message: CharSequence): Toast = a.b(this, message)
