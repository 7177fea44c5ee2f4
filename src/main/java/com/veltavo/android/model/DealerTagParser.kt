/*
 * Turns one JSON tag object into a DealerTag for ExhibitorParser's tags list; the isNull() check
 * makes a missing or JSON null name come out as null.
 */
package com.veltavo.android.model

import org.json.JSONException
import org.json.JSONObject

class DealerTagParser {
    companion object Parser {

        @Throws(JSONException::class)
        fun parse(jsonObject: JSONObject): DealerTag {
            return DealerTag(
                id = jsonObject.getLong("id"),
                name = if (!jsonObject.isNull("name")) jsonObject.getString("name") else null
            )
        }
    }
}
