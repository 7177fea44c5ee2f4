/*
 * Builds a Memory from JSON, pulling in its pictures, optional game, event, venue and status, its
 * author and its comments through the matching parsers. id, pictures, share_url, datetime, user,
 * message, num_comments, visibility, comments and num_likes are required. The nested game, event,
 * venue and status become null on any JSONException. A datetime that fails to parse becomes the
 * epoch.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemoryParser {
    private static final String TAG = "MemoryParser";

    public static Memory parse(JSONObject object) throws JSONException {
        long id = object.getLong("id");
        JSONArray pictures = object.getJSONArray("pictures");
        List<Picture> list = new ArrayList<Picture>();
        // Pictures keep the array order, and one malformed picture throws out of parse.
        for (int i = 0; i < pictures.length(); ++i) {
            list.add(PictureParser.parsePicture(pictures.getJSONObject(i)));
        }

        String shareUrl = object.getString("share_url");

        Date datetime = null;
        try {
            datetime = DateUtils.parseUtcDateTime(object.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("datetime"));
            // OK, just make date as early as possible
            datetime = new Date(0);
        }

        Game t = null;
        try {
            t = GameParser.parse(object.getJSONObject("game"));
        } catch (JSONException e) {}

        // The event is held in e, so the later catch blocks name their exception ex, since a catch
        // parameter may not shadow a local variable that is in scope.
        Event e = null;
        try {
            e = EventDecoder.decode(object.getJSONObject("event"));
        } catch (JSONException ex) {}

        User user = UserParser.parse(object.getJSONObject("user"));

        String message = object.getString("message");

        int num_comments = object.getInt("num_comments");

        String visibility = object.getString("visibility");

        Venue venue = null;
        try {
            venue = VenueParser.parseVenue(object.getJSONObject("venue"));
        } catch(JSONException ex) {}

        JSONArray comments = object.getJSONArray("comments");
        List<Comment> cs = new ArrayList<Comment>();
        for (int i = 0; i < comments.length(); ++i) {
            cs.add(CommentParser.parse(comments.getJSONObject(i)));
        }

        int num_likes = object.getInt("num_likes");

        // Likes are not read from the JSON; the list stays empty
        ArrayList<User> likes = new ArrayList<User>();

        // Both coordinates share one try block. If latitude is present but longitude is missing,
        // latitude keeps its value and longitude stays 0. If latitude is missing, both stay 0 even
        // when longitude is present.
        double latitude = 0, longitude = 0;
        try {
            latitude = object.getDouble("latitude");
            longitude = object.getDouble("longitude");
        } catch (JSONException ex) {}

        Status user_game_status = null;
        try {
            user_game_status = StatusParser.parse(object.getJSONObject("user_game_status"));
        } catch(JSONException ex) {}

        // A missing has_liked or is_members_only defaults to false.
        boolean has_liked = false;
        try {
            has_liked = object.getBoolean("has_liked");
        } catch(JSONException ex) {}

        boolean is_members_only = false;
        try {
            is_members_only = object.getBoolean("is_members_only");
        } catch(JSONException ex) {}

        return new Memory(id, shareUrl, datetime, t, e, user,
                message, num_comments, venue, cs, latitude, longitude,
                user_game_status, visibility, num_likes, likes, has_liked,
                is_members_only, list);

    }
}
