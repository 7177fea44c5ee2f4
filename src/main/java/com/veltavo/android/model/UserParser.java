/*
 * Builds a User from one JSON object, reading each optional field in its own try block, so one
 * absent key only resets that field to 0, false, null or "". The picture goes through
 * PictureParser, and the creation time goes through DateUtils with an epoch fallback. A gc_waiver
 * value is picked out of an "extras" array of key/value objects.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a User from JSON. Only "name", "num_friends" and "created" are required; if one of them
 * is missing, parse throws JSONException.
 */
public class UserParser {

    private static final String TAG = "UserParser";

    public static User parse(JSONObject object) throws JSONException {
        long id = 0;
        try {
            id = object.getLong("id");
        } catch (JSONException e) {}

        String name = object.getString("name");

        Picture picture = null;
        try {
            // Any JSONException, whether from a missing "picture" key or from PictureParser,
            // leaves picture null.
            picture = PictureParser.parsePicture(object.getJSONObject("picture"));
        } catch (JSONException e) {}

        String phone = null;
        try {
            phone = object.getString("phone");
        } catch (JSONException e) {}

        // has_password is a boxed Boolean so it can stay null, which keeps "not sent" apart from
        // false.
        Boolean has_password = null;
        try {
            has_password = object.getBoolean("has_password");
        } catch (JSONException e) {}

        String city = null;
        // No try block is used because isNull is true for an absent key or a JSON null, so an
        // absent city yields null instead of an exception.
        city = (object.isNull("city") ? null :
                object.getString("city"));

        String email = null;
        try {
            email = object.getString("email");
        } catch (JSONException e) {}

        int num_notifications = 0;
        try {
            // This catch takes any Exception, not only JSONException, so num_notifications stays 0
            // on any failure.
            num_notifications = object.getInt("num_notifications");
        } catch (Exception e) {}

        int num_pending_friends = 0;
        try {
            num_pending_friends = object.getInt("num_pending_friends");
        } catch (JSONException e) {}

        long facebook_id = 0;
        try {
            facebook_id = object.getLong("facebook_id");
        } catch (JSONException e) {}

        String facebook_access_token = null;
        try {
            facebook_access_token = (object.isNull("facebook_access_token") ? null :
                    object.getString("facebook_access_token"));
        } catch (JSONException e) {}

        long facebook_access_token_expiry = 0;
        try {
            facebook_access_token_expiry = object.getLong("facebook_access_token_expiry");
        } catch (JSONException e) {}

        String relationship = "";
        try {
            relationship = (object.isNull("relationship") ? "" :
                    object.getString("relationship"));
        } catch (JSONException e) {}

        int num_friends = object.getInt("num_friends");

        // Although it starts at null, postal_code ends up "" for a missing or JSON-null value
        // because isNull handles both cases. The same pattern holds for twitter_username, headline
        // and about.
        String postal_code = null;
        try {
            postal_code = (object.isNull("postal_code") ? "" :
                object.getString("postal_code"));
        } catch(JSONException e) {}

        Date created = null;
        try {
            // Only a ParseException falls back here; an absent key throws JSONException from
            // getString inside the try, and this catch does not handle it.
            created = DateUtils.parseUtcDateTime(object.getString("created"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("created"));
            // OK, just make date as early as possible
            created = new Date(0);
        }

        boolean is_verified = false;
        try {
            is_verified = object.getBoolean("is_verified");
        } catch (JSONException e) {}

        long twitter_id = 0;
        try {
            twitter_id = object.getLong("twitter_id");
        } catch (JSONException e) {}

        String twitter_username = null;
        try {
            twitter_username = (object.isNull("twitter_username") ? "" :
                    object.getString("twitter_username"));
        } catch (JSONException e) {}

        String twitter_auth_token = null;
        try {
            twitter_auth_token = object.getString("twitter_auth_token");
        } catch (JSONException e) {}

        String twitter_auth_token_secret = null;
        try {
            twitter_auth_token_secret = object.getString("twitter_auth_token_secret");
        } catch (JSONException e) {}

        boolean is_member = false;
        try {
            is_member = object.getBoolean("is_member");
        } catch (JSONException e) {}

        String gc_waiver = "";
        try {
            // A missing extras array leaves gc_waiver as "". An entry that throws, such as a
            // non-object element, ends the scan but keeps any value already found.
            JSONArray extras = object.getJSONArray("extras");
            // The loop does not stop at a match, so the last entry whose key is "gc_waiver" and
            // whose value is non-null wins. For
            // [{"key":"gc_waiver","value":"a"},{"key":"gc_waiver","value":"b"}] the result is "b".
            for (int i = 0; i < extras.length(); ++i) {
                JSONObject extra = extras.getJSONObject(i);
                if (!extra.isNull("key") && extra.getString("key").equals("gc_waiver")
                        && !extra.isNull("value")) {
                    gc_waiver = extra.getString("value");
                }
            }
        } catch(JSONException e) {}

        String headline = null;
        try {
            headline = (object.isNull("headline") ? "" :
                    object.getString("headline"));
        } catch(JSONException e) {}

        String about = null;
        try {
            about = (object.isNull("about") ? "" :
                    object.getString("about"));
        } catch(JSONException e) {}

        // The User constructor is positional, and its order differs from the read order
        // (num_friends comes before num_notifications), so match each argument to its parameter
        // when changing this call.
        return new User(id, name, picture, phone, has_password, city, email, facebook_id, facebook_access_token,
                facebook_access_token_expiry, relationship, num_friends, num_notifications, num_pending_friends, postal_code,
                created, is_verified, twitter_id,
                twitter_username, twitter_auth_token,  twitter_auth_token_secret,
                is_member, gc_waiver, headline, about);
    }


}
