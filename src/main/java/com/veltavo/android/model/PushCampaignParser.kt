/*
 * Wraps one JSON object into a PushCampaign holding only its executed time.
 */
package com.veltavo.android.model

import com.veltavo.android.util.DateUtils
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

class PushCampaignParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): PushCampaign {
            // Only ParseException is caught, so a missing executed_datetime throws JSONException,
            // which PushNotificationParser turns into a null campaign.
            return PushCampaign(
                executedDatetime = try { DateUtils.parseUtcDateTime(jsonObject.getString("executed_datetime")) } catch (e: ParseException) { null }
            )
        }
    }
}
