/*
 * Builds a UserVideo from JSON. id, type and is_errored are required, and processing_error becomes
 * "" when it is absent or JSON null.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVideoParser {

    public static UserVideo parseUserVideo(JSONObject object) throws JSONException {
        Long id = object.getLong("id");
        String type = object.getString("type");
        boolean is_errored = object.getBoolean("is_errored");

        String processing_error = "";
        try {
            processing_error = (object.isNull("processing_error") ? "" :
                    object.getString("processing_error"));
        } catch(JSONException e) {}

        return new UserVideo(id, type, is_errored, processing_error);
    }


}
