/*
 * On a failed connect call, posts ErrorUiRunnable to the UI thread without inspecting the
 * exception.
 */
package com.veltavo.android.livestream

import com.veltavo.android.proxy.MySeatApiException

class ConnectErrorHandler(val listener: StreamConnectionListener): (MySeatApiException) -> Unit {
    override fun invoke(exception: MySeatApiException) {
        listener.activity.runOnUiThread(ErrorUiRunnable(this))
    }
}
