/*
 * Turns a Twitter URL entity into a Url, throwing JSONException when any field is missing.
 */
package com.veltavo.android.model.twitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlFactory {
    /**
     * Reads a Twitter URL entity: url, expanded_url, display_url and "indices", the begin and end
     * offsets of the link in the text. All are required.
     */
    public static Url parseUrl(JSONObject source) throws JSONException {
        JSONArray indices = source.getJSONArray("indices");
        // Indices [10, 33] give a begin of 10 and an end of 33; an array shorter than two throws.
        return new Url(source.getString("url"), indices.getInt(0), indices.getInt(1),
                source.getString("expanded_url"), source.getString("display_url"));
    }
}
