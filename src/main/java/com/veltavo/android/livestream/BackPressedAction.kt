/*
 * Calls onBackPressed on the listener's activity when invoked as a function.
 */
package com.veltavo.android.livestream

class BackPressedAction(private val listener: BackButtonClickListener): () -> Unit {
    override fun invoke() {
        listener.activity.onBackPressed()
    }
}
