/*
 * Parses a notification, using fallbacks for its date, sender, deep link and extra payload, while
 * its ids, message, type and read flag are required.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class NotificationParser {

    private static final String TAG = "NotificationParser";

    public static Notification parseNotification(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        long targetId = jo.getLong("target_id");

        Date datetime;
        try {
            // A bad "datetime" string is logged and becomes the epoch.
            datetime = DateUtils.parseUtcDateTime(jo.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("datetime"));
            datetime = new Date(0);
        }
        User fromUser;
        try {
            fromUser = UserParser.parse(jo.getJSONObject("from_user"));
        } catch (JSONException ignored) {
            // When "from_user" is missing or malformed, the notification gets a fresh User from
            // the no-argument constructor instead of null.
            fromUser = new User();
        }
        String message = jo.getString("message");
        String type = jo.getString("type");
        boolean read = jo.getBoolean("read");
        String deepLinkUrl = null;
        // isNull covers both a missing key and an explicit JSON null, and either case leaves
        // deepLinkUrl null.
        if (!jo.isNull("deep_link")) {
            deepLinkUrl = jo.getString("deep_link");
        }

        NotificationExtra extra = null;
        try {
            // The extra payload is optional and stays null when absent or unparseable.
            extra = NotificationExtraParser.parseNotificationExtra(jo.getJSONObject("extra"));
        } catch (JSONException ignored) {
        }

        return new Notification(id, targetId, datetime, fromUser, message, type, read, extra, deepLinkUrl);
    }
}
