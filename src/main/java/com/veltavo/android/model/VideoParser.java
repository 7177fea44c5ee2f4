/*
 * Builds a Video from one API JSON object. Required fields are read with plain getters, so a
 * missing one throws JSONException to the caller. Optional fields sit behind isNull checks and
 * catch blocks that fall back to 0, an empty string or null. For dates, a string that DateUtils
 * cannot parse becomes the epoch after logging. Nested comments, the thumbnail picture and the
 * user video are delegated to CommentParser, PictureParser and UserVideoParser.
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

public class VideoParser {
    
    private static final String TAG = "VideoParser";
    
    public static Video parseVideo(JSONObject jsonObject) throws JSONException {
        // id, comments, datetime, description, num_comments and team_id are all required, and any
        // of them missing aborts the parse.
        Long id = jsonObject.getLong("id");
        // isNull is true both for a missing key and for JSON null, so either case gives an empty
        // string here.
        String categories = jsonObject.isNull("categories") ? "" : jsonObject.getString("categories");
        JSONArray jsonComments = jsonObject.getJSONArray("comments");
        List<Comment> comments = new ArrayList<Comment>();
        for (int i = 0; i < jsonComments.length(); i++) {
            Comment comment = CommentParser.parse(jsonComments.getJSONObject(i));
            comments.add(comment);
        }
        Date datetime;
        try {
            datetime = DateUtils.parseUtcDateTime(jsonObject.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jsonObject.getString("datetime"));
            datetime = new Date(0);
        }
        String description = jsonObject.getString("description");
        int nbComments = jsonObject.getInt("num_comments");
        Long teamId = jsonObject.getLong("team_id");
        String thumbnailUrl;
        try {
            // A missing, null or unreadable "thumbnail_url" becomes an empty string rather than
            // null.
            thumbnailUrl = jsonObject.isNull("thumbnail_url") ? "" : jsonObject.getString("thumbnail_url");
        } catch (JSONException e) {
            thumbnailUrl = "";
        }
        String title = jsonObject.getString("title");
        String urlHigh = jsonObject.getString("url_high");
        String urlLow = jsonObject.getString("url_low");
        String urlHls = jsonObject.getString("url_hls");
        
        int likeCount = jsonObject.getInt("num_likes");
        long viewCount = jsonObject.getLong("num_views");
        // The server's formatted duration text is stored unchanged. "duration_seconds" below
        // supplies the numeric length and defaults to 0.
        String formattedDuration = jsonObject.getString("duration");
        boolean hasLiked = jsonObject.getBoolean("has_liked");
        boolean isMembersOnly = jsonObject.getBoolean("is_members_only");
        String guid = jsonObject.getString("guid");
        boolean isProcessing = jsonObject.getBoolean("is_processing");
        // The published flag comes from the "visible" key.
        boolean isPublished = jsonObject.getBoolean("visible");
        int durationSeconds;
        try {
            durationSeconds = jsonObject.isNull("duration_seconds") ? 0 : jsonObject.getInt("duration_seconds");
        } catch (JSONException e) {
            durationSeconds = 0;
        }
        int thumbnailInterval;
        try {
            thumbnailInterval = jsonObject.isNull("thumbnail_interval") ? 0 : jsonObject.getInt("thumbnail_interval");
        } catch (JSONException e) {
            thumbnailInterval = 0;
        }
        String thumbnailBaseUrl;
        try {
            thumbnailBaseUrl = jsonObject.isNull("thumbnail_base_url") ? "" : jsonObject.getString("thumbnail_base_url");
        } catch (JSONException e) {
            thumbnailBaseUrl = "";
        }
        String thumbnailPattern;
        try {
            thumbnailPattern = jsonObject.isNull("thumbnail_pattern") ? "" : jsonObject.getString("thumbnail_pattern");
        } catch (JSONException e) {
            thumbnailPattern = "";
        }
        // For each optional nested object, a missing key, a non-object value or a JSONException
        // from the nested parser leaves the field null.
        Picture thumbnailPicture = null;
        try {
            thumbnailPicture = PictureParser.parsePicture(jsonObject.getJSONObject("thumbnail_picture"));
        } catch (JSONException ignore) { }
        Date pushNotificationDateTime;
        // A missing or null "push_notification_datetime" gives null, and a present but unparseable
        // string gives the epoch, so callers can tell an absent date from a malformed one.
        if (jsonObject.isNull("push_notification_datetime")) {
            pushNotificationDateTime = null;
        } else {
            try {
                pushNotificationDateTime = DateUtils.parseUtcDateTime(jsonObject.getString("push_notification_datetime"));
            } catch (ParseException e) {
                Log.e(TAG, "Couldn't parse date: " + jsonObject.getString("push_notification_datetime"));
                pushNotificationDateTime = new Date(0);
            }
        }
        int width;
        try {
            // A missing, null or non-numeric width, and likewise height below, becomes 0.
            width = jsonObject.isNull("width") ? 0 : jsonObject.getInt("width");
        } catch (JSONException ignore) {
            width = 0;
        }
        int height;
        try {
            height = jsonObject.isNull("height") ? 0 : jsonObject.getInt("height");
        } catch (JSONException ignore) {
            height = 0;
        }
        UserVideo userVideo = null;
        try {
            userVideo = UserVideoParser.parseUserVideo(jsonObject.getJSONObject("user_video"));
        } catch (JSONException ignore) { }
        String youTubeId = null;
        try {
            // Unlike the other optional strings here, a missing or null YouTube id stays null
            // instead of becoming an empty string.
            youTubeId = jsonObject.isNull("youtube_video_id") ? null : jsonObject.getString("youtube_video_id");
        } catch (JSONException ignore) { }
        // Arguments follow the Video constructor's parameter order, which puts guid and categories
        // after hasLiked, not the order in which the fields were read.
        return new Video(
                id,
                comments,
                datetime,
                description,
                nbComments,
                teamId,
                thumbnailUrl,
                title,
                urlHigh,
                urlLow,
                urlHls,
                likeCount,
                viewCount,
                formattedDuration,
                hasLiked,
                guid,
                categories,
                isProcessing,
                isMembersOnly,
                isPublished,
                durationSeconds,
                thumbnailInterval,
                thumbnailBaseUrl,
                thumbnailPattern,
                thumbnailPicture,
                pushNotificationDateTime,
                width,
                height,
                userVideo,
                youTubeId
        );
    }
    
}
