/*
 * Maps one JSON popup object to a PromoPopup, passing each targets entry to PromoPopupTargetParser
 * in array order.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class PromoPopupParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): PromoPopup {
            // The id is read as a string and is required; a missing targets array throws, but a
            // missing or non-object picture only leaves picture null.
            return PromoPopup(
                id = jsonObject.getString("id"),
                title = if (!jsonObject.isNull("title")) jsonObject.getString("title") else null,
                subtitle = if (!jsonObject.isNull("subtitle")) jsonObject.getString("subtitle") else null,
                picture = try { PictureParser.parsePicture(jsonObject.getJSONObject("picture")) } catch (e: JSONException) { null },
                targets = jsonObject.getJSONArray("targets").let { targetsArray -> (0 until targetsArray.length()).map { PromoPopupTargetParser.Parser.parse(targetsArray.getJSONObject(it)) } }
            )
        }
    }
}
