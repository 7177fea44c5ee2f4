/*
 * Maps one JSON object to a DefaultFulfillment; all four fields are required, so a missing id,
 * type, name or default_instructions throws JSONException to the caller.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class DefaultFulfillmentParser {
    companion object Parser {
        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): DefaultFulfillment {
            return DefaultFulfillment(
                id = jsonObject.getLong("id"),
                type = jsonObject.getString("type"),
                name = jsonObject.getString("name"),
                defaultInstructions = jsonObject.getString("default_instructions")
            )
        }
    }
}
