/*
 * Copies name, hostname, scope and serverAddress from the provisions JSON into the activity. It
 * then sets up the stream with server and scope and publishes under name.
 */
package com.veltavo.android.admin

import org.json.JSONObject

class ProvisionsResponseCallback(
        private val listener: ProvisionsClickListener
) : (JSONObject) -> Unit {

    override fun invoke(json: JSONObject) {
        val activity: AdminLiveStreamActivity = listener.activity
        // getString throws JSONException on a missing key, so a missing key stops all later
        // assignments and publishing never starts.
        activity.streamTopic = json.getString("name")
        activity.hostName = json.getString("hostname")
        activity.streamApp = json.getString("scope")
        activity.serverHost = json.getString("serverAddress")
        activity.setupStream(activity.serverHost!!, activity.streamApp!!)
        activity.startPublishing(activity.streamTopic!!)
    }
}
