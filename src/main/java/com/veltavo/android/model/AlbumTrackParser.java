/*
 * Parses one album track. Its id, title, url and explicit flag are required, while its position is
 * optional.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumTrackParser {
    public static AlbumTrack parseAlbumTrack(JSONObject trackJo) throws JSONException {
        Long id = trackJo.getLong("id");
        String title = trackJo.getString("title");
        String url = trackJo.getString("url");
        // The position defaults to 0. isNull is true both for a JSON null and for a missing key,
        // and a non-integer value is swallowed by the catch, so all three cases leave 0.
        int position = 0;
        try {
            if (!trackJo.isNull("position")) {
                position = trackJo.getInt("position");
            }
        } catch (JSONException e) {
        }
        boolean isExplicit = trackJo.getBoolean("is_explicit");

        return new AlbumTrack(id, url, title, position, isExplicit);
    }
}
