package com.veltavo.android.admin

import android.view.View
import org.json.JSONObject

/**
 * When the provisions call fails, this will provide a retry button
 * which will redo the provisioning call.
 */
internal class RetryProvisionsClickListener
constructor(
        private val activity: AdminLiveStreamActivity
): View.OnClickListener {
    override fun onClick(v: View) {
        // Replaces any earlier provisions task; the callback runs only with a response, and
        // getString throws if a key is missing.
        activity.provisionsTask = activity.PostLivestreamProvisionsTask({ responseData: JSONObject ->
            activity.hostName = responseData.getString("hostname")
            activity.streamTopic = responseData.getString("name")
            activity.streamApp = responseData.getString("scope")
            val tempServerName = responseData.getString("serverAddress")
            activity.serverHost = tempServerName

            // streamApp and streamTopic were assigned just above from the response, so these !!
            // cannot fail.
            activity.setupStream(tempServerName, activity.streamApp!!)
            activity.startPublishing(activity.streamTopic!!)
        })
        activity.provisionsTask!!.execute()
    }
}
