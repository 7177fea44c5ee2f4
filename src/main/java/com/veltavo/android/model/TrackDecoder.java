/*
 * Builds a Track from JSON where only id, title and url are required; every other field falls back
 * to a default when absent or of the wrong type. Comments are decoded one by one through
 * CommentParser, and the picture through PictureParser.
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

public class TrackDecoder {
    private static final String logTag = "TrackDecoder";

    public static Track decode(JSONObject jsonObject) throws JSONException {
        Long id = jsonObject.getLong("id");

        List<Comment> comments = new ArrayList<Comment>();
        try {
            // Both a missing comments array and a failing entry are caught here; for example, if
            // the third of five entries fails, the list holds two comments.
            JSONArray commentArray = jsonObject.getJSONArray("comments");
            for (int i = 0; i < commentArray.length(); ++i) {
                comments.add(CommentParser.parse(commentArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // Keep the comments parsed before the failure
        }
        Date datetime;
        try {
            datetime = DateUtils.parseUtcDateTime(jsonObject.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + jsonObject.getString("datetime"));
            datetime = new Date(0);
        } catch (JSONException e) {
            // A missing datetime also becomes the epoch here, but unlike the parse failure above
            // it is not logged.
            datetime = new Date(0);
        }        
        int commentCount = 0;
        try {
            // num_comments is read independently and is not compared with the size of the decoded
            // comments list.
            commentCount = jsonObject.getInt("num_comments");
        } catch (JSONException e) {
        }
        // teamId stays null when team_id is absent, so callers must handle a null Long.
        Long teamId = null;
        try {
            teamId = jsonObject.getLong("team_id");
        } catch (JSONException e) {
        }
        String message = "";
        try {
            message = jsonObject.getString("message");
        } catch (JSONException e) {        	
        }
        String artist = "";
        try {
            artist = jsonObject.getString("artist");
        } catch (JSONException e) {
        }
        String title = jsonObject.getString("title");
        String url = jsonObject.getString("url");
        int numLikes = 0;
        try {
            numLikes = jsonObject.getInt("num_likes");
        } catch (JSONException e) {
        }
        boolean hasLiked = false;
        try {
            hasLiked = jsonObject.getBoolean("has_liked");
        } catch (JSONException e) {
        }
        boolean isMembersOnly = false;
        try {
            isMembersOnly = jsonObject.getBoolean("is_members_only");
        } catch (JSONException e) {
        }
        boolean commentsEnabled = false;
        try {
            commentsEnabled = jsonObject.getBoolean("comments_enabled");
        } catch (JSONException e) {
        }
        Picture picture = null;
        try {
            picture = PictureParser.parsePicture(jsonObject.getJSONObject("picture"));
        } catch (JSONException e) {
        }
        // A position of -1 marks a track with no position in the JSON.
        int position = -1;
        try {
            position = jsonObject.getInt("position");
        } catch (JSONException e) { 
        }
        String lyrics = "";
        try {
        	// The isNull check treats a JSON null the same as an absent key, giving an empty
        	// string.
        	if (!jsonObject.isNull("lyrics")) {
        	    lyrics = jsonObject.getString("lyrics");
        	}
        } catch (JSONException e) {
        }

        // The constructor order differs from the read order, for example numLikes precedes teamId,
        // so match it to the Track constructor when adding fields.
        return new Track(id, comments, datetime, commentCount, numLikes, hasLiked, teamId,
                artist, title, url, message, isMembersOnly, commentsEnabled, picture,
                position, lyrics);
    }
}
