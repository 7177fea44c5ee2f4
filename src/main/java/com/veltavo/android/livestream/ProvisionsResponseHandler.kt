/*
 * Reads the stream name, server address and scope from the provisions response and starts
 * publishing with them. getString throws JSONException if a key is missing.
 */
package com.veltavo.android.livestream

import org.json.JSONObject

class ProvisionsResponseHandler(private val connection: PublishServiceConnection): (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        val activity = connection.activity
        val streamName = json.getString("name")
        val host = json.getString("serverAddress")
        val scope = json.getString("scope")
        activity.startPublishingFor(streamName, host, scope)
    }
}
