/*
 * Builds a Tweet from JSON, with id, datetime, profile_image_url, username, name and text
 * required. The profile image is built from its URL through ImageParser, entities and extended
 * entities through the twitter entity parsers, and the favorite and retweet counts default to 0;
 * optional parts that fail become null.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.model.twitter.Entities;
import com.veltavo.android.model.twitter.EntitiesParser;
import com.veltavo.android.model.twitter.ExtendedEntities;
import com.veltavo.android.model.twitter.ExtendedEntitiesParser;
import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetDecoder {
    private static final String logTag = "TweetDecoder";

    public static Tweet decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        Date datetime;
        try {
            // An absent datetime throws; an unparsable one is logged and becomes the epoch.
            datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + json.getString("datetime"));
            datetime = new Date(0);
        }
        String profileImageUrl = json.getString("profile_image_url");
        Image profileImage = null;
        try {
            // Any exception from ImageParser, not only JSONException, is logged as a warning and
            // leaves profileImage null, so an image problem does not fail the tweet.
            profileImage = ImageParser.fromUrl(profileImageUrl);
        } catch (Exception e) {
            Log.w(logTag, "Error while fetching profile picture", e);
        }
        String userName = json.getString("username");
        String name = json.getString("name");
        String tweet = json.getString("text");
        Entities entities;
        try {
            entities = EntitiesParser.parseEntities(json.getJSONObject("entities"));
        } catch (JSONException e) {
            entities = null;
        }
        List<ExtendedEntities> eentities;
        try {
            // Extended entities come from the media array inside extended_entities; if that path
            // is missing or any element fails, the whole list becomes null, not empty or partial.
            JSONArray eentitiesArray = json.getJSONObject("extended_entities").getJSONArray("media");
            eentities = new ArrayList<ExtendedEntities>();
            for (int i = 0; i < eentitiesArray.length(); ++i) {
                eentities.add(ExtendedEntitiesParser.parseExtendedEntities(eentitiesArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            eentities = null;
        }
        // Counts are read as long and stay 0 when absent.
        long favoriteCount = 0, retweetCount = 0;
        try {
            favoriteCount = json.getLong("favorite_count");
        } catch (JSONException e) {
        }
        try {
            retweetCount = json.getLong("retweet_count");
        } catch (JSONException e) {
        }

        return new Tweet(id, userName, name, tweet, profileImage, datetime, entities, eentities,
                favoriteCount, retweetCount);
    }
}
