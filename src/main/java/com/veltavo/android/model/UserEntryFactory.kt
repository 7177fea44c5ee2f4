package com.veltavo.android.model

import org.json.JSONObject

/**
 * Creates User Entry objects out of JSON objects.
 */
class UserEntryFactory {
    companion object {
        /**
         * Parses the JSON object holding a user.
         *
         * @param jsonObject the JSON object to parse.
         * @return the user entry.
         */
        fun create(jsonObject: JSONObject, id: Long): UserEntry {
            // Throws JSONException if the "user" key is missing or not an object; id comes from
            // the caller, not the JSON.
            val user = UserParser.parse(jsonObject.getJSONObject("user"))

            return UserEntry(id, user)
        }
    }
}
