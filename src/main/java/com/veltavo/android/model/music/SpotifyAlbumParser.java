/*
 * Turns one album JSON object into a SpotifyAlbum: the id, the name, the first artist's name,
 * every image through SpotifyImageParser and the release date through DateUtils. A missing key
 * propagates as JSONException, but a date that can't be parsed is logged and replaced by the
 * epoch.
 */
package com.veltavo.android.model.music;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyAlbumParser {
    private static final String TAG = "SpotifyAlbumParser";

    public static SpotifyAlbum parseAlbum(JSONObject source) throws JSONException {
        String albumId = source.getString("id");
        String albumName = source.getString("name");
        // Only the first entry of "artists" is used, and an empty array throws JSONException.
        String artistName = source.getJSONArray("artists").getJSONObject(0).getString("name");
        JSONArray sourceArray = source.getJSONArray("images");
        List<SpotifyImage> images = new ArrayList<>();
        for (int i = 0; i < sourceArray.length(); ++i) {
            images.add(SpotifyImageParser.parseImage(source.getJSONArray("images").getJSONObject(i)));
        }

        String dateString = source.getString("release_date");
        Date dateTime;
        try {
            dateTime = DateUtils.parseUtcDate(dateString);
        }
        catch (ParseException ex) {
            Log.e(TAG, "Couldn't parse date: " + source.getString("release_date"));
            // Falls back to Date(0), the Unix epoch, so one bad date doesn't stop the album from
            // being built.
            dateTime = new Date(0);
        }

        return new SpotifyAlbum(albumId, albumName, artistName, images, dateTime);
    }
}
