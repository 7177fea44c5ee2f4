/*
 * Turns one JSON target entry into a PromoPopupTarget for PromoPopupParser's targets list; the
 * string id is required, and title and target become null when absent or JSON null.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class PromoPopupTargetParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): PromoPopupTarget {
            // position is required and a non-integer value throws.
            return PromoPopupTarget(
                id = jsonObject.getString("id"),
                title = if (!jsonObject.isNull("title")) jsonObject.getString("title") else null,
                target = if (!jsonObject.isNull("target")) jsonObject.getString("target") else null,
                position = jsonObject.getInt("position")
            )
        }
    }
}
