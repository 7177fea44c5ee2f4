/*
 * Builds a Category from JSON; id, title and position are all required, and a missing one throws
 * JSONException.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategoryParser {

    public static Category parse(JSONObject object) throws JSONException {
        Long id = object.getLong("id");
        String title = object.getString("title");
        int position = object.getInt("position");

        return new Category(id, title, position);
    }


}
