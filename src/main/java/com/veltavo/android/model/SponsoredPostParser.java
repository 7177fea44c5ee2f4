/*
 * Parses a sponsored post. This covers its comments, post and expiry dates, target link, counts,
 * picture, author and like state. Most keys are required and throw JSONException. Only the picture
 * and author are optional (null), and the two dates fall back to the epoch.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class SponsoredPostParser {

    private static final String TAG = "SponsoredPostParser";

    public static SponsoredPost parseSponsoredPost(JSONObject jo) throws JSONException {

        Long id = jo.getLong("id");

        // Unlike the gallery parser, this requires a "comments" array, and one bad comment fails
        // the post.
        JSONArray commentsJa = jo.getJSONArray("comments");
        List<Comment> comments = new ArrayList<>();

        for (int i = 0; i < commentsJa.length(); i++) {
            comments.add(CommentParser.parse(commentsJa.getJSONObject(i)));
        }

        Boolean commentsEnabled = jo.getBoolean("comments_enabled");

        Date datetime;
        try {
            // A bad "datetime" is logged and becomes new Date(0).
            datetime = DateUtils.parseUtcDateTime(jo.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("datetime"));
            datetime = new Date(0);
        }

        String target = jo.getString("target");
        String targetText = jo.getString("target_text");
        // The server's comment count is kept apart from the parsed list and may differ from its
        // size.
        int numComments = jo.getInt("num_comments");

        Long teamId = jo.getLong("team_id");

        Picture picture = null;
        // The picture is optional and stays null if missing or malformed.
        try {
            picture = PictureParser.parsePicture(jo.getJSONObject("picture"));
        } catch (JSONException ignored) {
        }

        String message = jo.getString("message");

        Long eventId = jo.getLong("event_id");
        String eventIdTap = jo.getString("event_id_tap");
        User authorUser = null;
        try {
            // The author is optional. A missing or malformed "user" leaves it null.
            authorUser = UserParser.parse(jo.getJSONObject("user"));
        } catch (JSONException ignored) {
        }

        Date expiry;
        try {
            // The expiry date has its own fallback. An unparseable value becomes the epoch, which
            // is independent of the post date.
            expiry = DateUtils.parseUtcDateTime(jo.getString("expiry"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("expiry"));
            expiry = new Date(0);
        }
        int numLikes = jo.getInt("num_likes");
        boolean hasLiked = jo.getBoolean("has_liked");

        boolean isMembersOnly = jo.getBoolean("is_members_only");

        return new SponsoredPost(id, comments, commentsEnabled, datetime, target, targetText, numComments, teamId, picture, message, eventId, authorUser, expiry, eventIdTap, numLikes, hasLiked, isMembersOnly);
    }
}
