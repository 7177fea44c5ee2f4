/*
 * Parses a gallery item, which may carry a picture, a video or both, along with its counts, like
 * state and an optional list of comments. Optional parts become null or empty instead of failing.
 * The scalar keys are required. An unparseable datetime falls back to the epoch.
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

public class GalleryMediaParser {
    public static final String TAG = "GalleryMediaParser";

    public static GalleryMedia parseGalleryMedia(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String caption = jo.getString("caption");
        String type = jo.getString("type");
        String sizing = jo.getString("sizing");
        Date datetime;
        try {
            // A ParseException on "datetime" is logged and replaced with new Date(0).
            datetime = DateUtils.parseUtcDateTime(jo.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("datetime"));
            datetime = new Date(0);
        }

        // The picture and video are each independently optional. A missing or malformed one stays
        // null without affecting the other.
        Picture picture = null;
        try {
            picture = PictureParser.parsePicture(jo.getJSONObject("picture"));
        } catch (JSONException ignored) {
        }

        Video video = null;
        try {
            video = VideoParser.parseVideo(jo.getJSONObject("video"));
        } catch (JSONException ignored) {
        }

        // The count comes from the server and is kept separately from the comments list, which may
        // hold fewer entries or none.
        int numComments = jo.getInt("num_comments");

        List<Comment> comments = new ArrayList<>();
        // The has check alone would let a JSON null through to getJSONArray. Both checks are
        // needed so that a missing or null "comments" gives an empty list.
        if (jo.has("comments") && !jo.isNull("comments")) {
            JSONArray commentsJa = jo.getJSONArray("comments");
            for (int i = 0; i < commentsJa.length(); i++)
                comments.add(CommentParser.parse(commentsJa.getJSONObject(i)));
        }

        int numLikes = jo.getInt("num_likes");
        boolean hasLiked = jo.getBoolean("has_liked");

        return new GalleryMedia(id, caption, type, sizing, datetime, picture, video, numComments, comments, numLikes, hasLiked);
    }
}
