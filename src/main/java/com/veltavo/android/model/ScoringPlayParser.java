/*
 * Builds a ScoringPlay from one JSON object. Most scalar fields are read leniently: a missing or
 * mistyped value prints a stack trace and falls back to 0 or an empty string. A datetime that
 * DateUtils cannot parse falls back to the epoch. The comments array, like count and liked flag
 * are read strictly, so their absence throws JSONException to the caller. Comments are parsed in
 * array order by CommentParser.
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

public class ScoringPlayParser {
    
    private static final String TAG = "ScoringPlayParser";
    
    public static ScoringPlay parseScoringPlay(JSONObject jsonObject) throws JSONException {
        
        long id;
        int minutes;
        int seconds;
        int quarter;
        String summaryText;
        long teamId;
        Date datetime;
        int numComments;
        
        try {
            // id is read as an int and widened into the long local, in the same way as team_id
            // below.
            id = jsonObject.getInt("id");
        } catch (JSONException e1) {
            id = 0;
            e1.printStackTrace();
        }
        
        try {
            minutes = jsonObject.getInt("minutes");
        } catch (JSONException e) {
            minutes = 0;
            e.printStackTrace();
        }
        
        try {
            seconds = jsonObject.getInt("seconds");
        } catch (JSONException e) {
            seconds = 0;
            e.printStackTrace();
        }
        
        try {
            quarter = jsonObject.getInt("quarter");
        } catch (JSONException e) {
            quarter = 0;
            e.printStackTrace();
        }
        
        try {
            summaryText = jsonObject.getString("summary_text");
        } catch (JSONException e) {
            summaryText = "";
            e.printStackTrace();
        }
        
        try {
            teamId = (long) jsonObject.getInt("team_id");
        } catch (JSONException e1) {
            teamId = 0;
            e1.printStackTrace();
        }
        
        // Only a ParseException is caught here. A missing "datetime" key throws JSONException out
        // of the method. The log line reads the key again, which cannot fail once the first read
        // has succeeded.
        try {
            datetime = DateUtils.parseUtcDateTime(jsonObject.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jsonObject.getString("datetime"));
            datetime = new Date(0);
        }
        
        try {
            numComments = jsonObject.getInt("num_comments");
        } catch (JSONException e1) {
            numComments = 0;
            e1.printStackTrace();
        }
        
        // From here on nothing is caught, so a missing comments array, "num_likes" or "has_liked"
        // aborts the whole parse.
        JSONArray jsonComments = jsonObject.getJSONArray("comments");
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < jsonComments.length(); i++) {
            Comment comment = CommentParser.parse(jsonComments.getJSONObject(i));
            comments.add(comment);
        }
        
        int likeCount = jsonObject.getInt("num_likes");
        boolean hasLiked = jsonObject.getBoolean("has_liked");
        
        // numComments is passed separately from the parsed comments list, so the count from the
        // JSON is kept even if it differs from the list's size.
        return new ScoringPlay(
                id,
                minutes,
                seconds,
                quarter,
                summaryText,
                teamId,
                numComments,
                comments,
                likeCount,
                datetime,
                hasLiked
        );
    }
    
}
