package com.veltavo.android.model

import java.util.ArrayList
import org.json.JSONObject

/**
 * Prize Parser.
 */
class PrizeParser {
    companion object {
        /**
         * Parses the JSON prize object.
         *
         * @param jsonObject the prize JSON object to parse.
         * @return the prize object.
         */
        fun parse(jsonObject: JSONObject): Prize {
            // Absent keys give null, but a JSON null value makes getString return the text "null".
            val title = if (jsonObject.has("title")) jsonObject.getString("title") else null
            val conditions =
                if (jsonObject.has("conditions")) jsonObject.getString("conditions") else null
            val pictures = ArrayList<String>()

            // Each array element is stored through toString, so numbers or nested objects become
            // their text form; a missing key leaves the list empty.
            if (jsonObject.has("pictures")) {
                val picturesJSON = jsonObject.getJSONArray("pictures")
                val len = picturesJSON.length()
                for (i in 0..<len) {
                    pictures.add(picturesJSON.get(i).toString())
                }
            }

            return Prize(title, conditions, pictures)
        }
    }
}
