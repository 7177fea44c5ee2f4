/*
 * Builds a SpotifyTrack from one track JSON object, keeping track_number as a string and taking
 * only the first artist's name. Any missing key, or an empty "artists" array, throws
 * JSONException.
 */
package com.veltavo.android.model.music;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyTrackParser {
    public static SpotifyTrack parseTrack(JSONObject source) throws JSONException {
        String trackId, trackName, trackNumber, artistName;

        trackId = source.getString("id");
        trackNumber = source.getString("track_number");
        trackName = source.getString("name");
        artistName = source.getJSONArray("artists").getJSONObject(0).getString("name");
        boolean explicit = source.getBoolean("explicit");
        return new SpotifyTrack(trackId, trackName, trackNumber, artistName, explicit);
    }
}
