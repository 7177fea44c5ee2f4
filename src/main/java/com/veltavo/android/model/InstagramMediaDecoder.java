/*
 * Builds an InstagramMedia from JSON, decoding its image list through InstagramImageParser and
 * treating caption and video fields as optional. Identity, user, link, type, images and counts are
 * required and throw JSONException when absent.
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

public class InstagramMediaDecoder {
    public static final String logTag = "InstagramMediaDecoder";

    public static InstagramMedia decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String instagramId = json.getString("instagram_id");
        String username = json.getString("username");
        String fullName = json.getString("full_name");
        String caption = json.isNull("caption_text") ? "" : json.getString("caption_text");
        Date datetime;
        try {
            // Only a parse failure falls back to the epoch; an absent datetime still throws.
            datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + json.getString("datetime"));
            datetime = new Date(0);
        }
        String link = json.getString("link");
        String type = json.getString("type");
        JSONArray imageArray = json.getJSONArray("images");
        List<InstagramImage> images = new ArrayList<InstagramImage>();
        for (int i = 0; i < imageArray.length(); ++i) {
            // A single image that fails to parse aborts the whole decode, since this loop has no
            // try.
            images.add(InstagramImageParser.parse(imageArray.getJSONObject(i)));
        }
        String videoUrl = json.isNull("video_url") ? null : json.getString("video_url");
        // Video fields use sentinels when absent or null: the url becomes null and width and
        // height become -1, so a photo decodes as a null url at -1 by -1.
        int videoWidth = json.isNull("video_width") ? -1 : json.getInt("video_width");
        int videoHeight = json.isNull("video_height") ? -1 : json.getInt("video_height");
        int numLikes = json.getInt("num_likes");
        int numComments = json.getInt("num_comments");

        return new InstagramMedia(id, instagramId, username, fullName, caption, datetime, link, type,
                images, videoUrl, videoWidth, videoHeight, numLikes, numComments);
    }
}
