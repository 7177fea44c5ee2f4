/*
 * Turns one JSON category object into a DealerCategory, as ExhibitorParser does for each entry of
 * an exhibitor's categories array; a missing id throws JSONException.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class DealerCategoryParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): DealerCategory {
            return DealerCategory(
                id = jsonObject.getLong("id"),
                name = if (!jsonObject.isNull("name")) jsonObject.getString("name") else null
            )
        }
    }
}
