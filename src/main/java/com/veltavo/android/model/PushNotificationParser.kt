/*
 * Builds a PushNotification from one JSON object; id, message, audience and target are required,
 * and the nested campaign is handed to PushCampaignParser.
 */
package com.veltavo.android.model

import com.veltavo.android.util.DateUtils
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

class PushNotificationParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): PushNotification {
            // selected_action falls back to an empty string when absent. scheduled_date catches
            // only ParseException, so a missing key throws JSONException out of parse, while a
            // failing push_campaign, including one lacking executed_datetime, becomes null.
            return PushNotification(
                id = jsonObject.getLong("id"),
                message = jsonObject.getString("message"),
                audience = jsonObject.getString("audience"),
                selectedAction = try { jsonObject.getString("selected_action") } catch (e: JSONException) { "" },
                // -1 marks a missing audience_extra
                audienceExtra = try { jsonObject.getLong("audience_extra") } catch (e: JSONException) { -1L },
                scheduledDate = try { DateUtils.parseUtcDateTime(jsonObject.getString("scheduled_date")) } catch (e: ParseException) { null },
                pushCampaign = try { PushCampaignParser.Parser.parse(jsonObject.getJSONObject("push_campaign")) } catch (e: JSONException) { null },
                target = jsonObject.getString("target")
            )
        }
    }
}
