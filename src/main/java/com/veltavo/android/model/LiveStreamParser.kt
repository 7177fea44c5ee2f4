/*
 * Reads one live stream JSON object into a LiveStream; the flags, viewer count, id, publish_name
 * and scope are required and throw JSONException when absent, while the go-live user and buffer
 * time may be absent.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class LiveStreamParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): LiveStream {
            // buffer_time is checked with isNull(), so a missing key or an explicit JSON null
            // gives a null buffer time.
            return LiveStream(
                isCommentsEnabled = jsonObject.getBoolean("is_comments_enabled"),
                isMembersOnly = jsonObject.getBoolean("is_members_only"),
                viewerCount = jsonObject.getInt("active_viewers"),
                id = jsonObject.getLong("id"),
                isLive = jsonObject.getBoolean("is_live"),
                goLiveRequestsEnabled = jsonObject.getBoolean("can_request_to_go_live"),
                goLiveCurrentUser = try {
                    // A missing, null or non-object go_live_current_user, or a JSONException from
                    // UserParser, gives a null user instead of failing the whole stream.
                    UserParser.parse(jsonObject.getJSONObject("go_live_current_user"))
                } catch (e: JSONException) { null },
                bufferTime = if (!jsonObject.isNull("buffer_time")) jsonObject.getDouble("buffer_time").toFloat() else null,
                publishName = jsonObject.getString("publish_name"),
                scope = jsonObject.getString("scope")
            )
        }
    }
}
