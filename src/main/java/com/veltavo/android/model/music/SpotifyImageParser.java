/*
 * Builds a SpotifyImage from the "url", "width" and "height" keys, keeping width and height as
 * strings; any missing key throws JSONException.
 */
package com.veltavo.android.model.music;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyImageParser {
    public static SpotifyImage parseImage(JSONObject source) throws JSONException {
        String url, width, height;
        url = source.getString("url");
        width = source.getString("width");
        height = source.getString("height");
        return new SpotifyImage(url, width, height);
    }
}
