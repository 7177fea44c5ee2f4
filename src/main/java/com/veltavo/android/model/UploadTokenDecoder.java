/*
 * Builds an UploadToken from four required credential strings (access_key, secret_key,
 * federated_user_id, session_token) and its expiration time; a missing field throws JSONException
 * to the caller.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTokenDecoder {
    private static final String logTag = "UploadTokenDecoder";

    public static UploadToken decode(JSONObject json) throws JSONException {
        String accessKey = json.getString("access_key");
        String secretKey = json.getString("secret_key");
        String federatedUserId = json.getString("federated_user_id");
        String sessionToken = json.getString("session_token");
        Date expiration;
        try {
            // An unparsable expiration is logged and replaced by the epoch, so the token still
            // decodes with an expiration at time zero; an absent expiration still throws.
            expiration = DateUtils.parseUtcDateTime(json.getString("expiration"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + json.getString("expiration"));
            expiration = new Date(0);
        }
        return new UploadToken(accessKey, secretKey, federatedUserId, sessionToken, expiration);
    }
}
