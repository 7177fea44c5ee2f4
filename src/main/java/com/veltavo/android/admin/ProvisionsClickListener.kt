/*
 * Starts a provisions request and stores it in provisionsTask. ProvisionsResponseCallback turns
 * its JSON reply into a publishing stream.
 */
package com.veltavo.android.admin

import android.view.View

class ProvisionsClickListener(
        internal val activity: AdminLiveStreamActivity
) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.provisionsTask = activity.PostLivestreamProvisionsTask(
                ProvisionsResponseCallback(this))
        activity.provisionsTask!!.execute()
    }
}
