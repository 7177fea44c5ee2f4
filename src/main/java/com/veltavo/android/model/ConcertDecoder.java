/*
 * Builds a Concert from its JSON form, requiring the core fields and filling optional venue,
 * ticket and picture data with defaults; a missing required field throws JSONException to the
 * caller.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ConcertDecoder {
    private static final String logTag = "ConcertDecoder";

    public static Concert decode(JSONObject jsonObject) throws JSONException {
        Long id = jsonObject.getLong("id");
        String title = jsonObject.getString("title");
        Date datetime;
        try {
            // A missing datetime still throws, since only ParseException is caught; an unparsable
            // one is logged and replaced by the epoch, Date(0).
            datetime = DateUtils.parseUtcDateTime(jsonObject.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + jsonObject.getString("datetime"));
            datetime = new Date(0);
        }
        Picture picture = null;
        try {
            picture = PictureParser.parsePicture(jsonObject.getJSONObject("picture"));
        } catch (JSONException e) {
        }
        // isNull is true for both an absent key and a JSON null, so either case gives an empty
        // string.
        String venueName = jsonObject.isNull("venue_name") ? "" : jsonObject.getString("venue_name");
        String venueAddress = jsonObject.isNull("venue_address") ? "" : jsonObject.getString("venue_address");
        String venueCity = jsonObject.isNull("venue_city") ? "" : jsonObject.getString("venue_city");
        String venueState = jsonObject.isNull("venue_state") ? "" : jsonObject.getString("venue_state");
        String venueCountry = jsonObject.isNull("venue_country") ? "" : jsonObject.getString("venue_country");
        String ticketsUrl = jsonObject.isNull("tickets_url") ? "" : jsonObject.getString("tickets_url");
        String venueId = jsonObject.getString("venue_id");
        // Coordinates default to 0 when absent or null and are narrowed from double to float.
        float venueLat = jsonObject.isNull("venue_latitude") ? 0 : (float)jsonObject.getDouble("venue_latitude");
        float venueLon = jsonObject.isNull("venue_longitude") ? 0 : (float)jsonObject.getDouble("venue_longitude");
        String note = jsonObject.getString("note");
        int numLikes = jsonObject.getInt("num_likes");
        int numComments = jsonObject.getInt("num_comments");
        boolean hasLiked = jsonObject.getBoolean("has_liked");

        // ticketsUrl is read before venueId but passed last, so keep the argument order in step
        // with the Concert constructor.
        return new Concert(id, title, datetime, picture, venueName, venueAddress, venueCity, venueState,
                venueCountry, venueLat, venueLon, venueId, note, numLikes, numComments, hasLiked, ticketsUrl);
    }
}
