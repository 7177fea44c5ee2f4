/*
 * Reads one carousel JSON object into a CarouselItem. The id and five text keys are required, the
 * four timestamps go through DateUtils with the epoch as fallback, and position and picture are
 * optional. The headline key supplies the title, and target and target_text supply the target type
 * and id, so renaming a server key means editing the matching line here.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class CarouselItemParser {

    private static final String TAG = CommentParser.class.getSimpleName();

    public static CarouselItem parse(JSONObject json) throws JSONException {

        long id = json.getLong("id");
        String title = json.getString("headline");
        String subtitle1 = json.getString("subtitle_one");
        String subtitle2 = json.getString("subtitle_two");
        String targetType = json.getString("target");
        String targetId = json.getString("target_text");
        // Position falls back to 0 for an absent or null key through isNull, and for a value
        // getInt cannot turn into an int through the catch.
        int position = 0;
        try {
            position = json.isNull("position") ? 0 : json.getInt("position");
        } catch (JSONException e) { /* IGNORE */ }

        Date created;
        try {
            // Each date is parsed on its own, so one bad value only resets that date to Date(0). A
            // missing key still throws JSONException.
            created = DateUtils.parseUtcDateTime(json.getString("created"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + json.getString("created"));
            created = new Date(0);
        }

        Date lastModified;
        try {
            lastModified = DateUtils.parseUtcDateTime(json.getString("last_modified"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + json.getString("last_modified"));
            lastModified = new Date(0);
        }

        Date startDate;
        try {
            startDate = DateUtils.parseUtcDateTime(json.getString("start_date"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + json.getString("start_date"));
            startDate = new Date(0);
        }

        Date endDate;
        try {
            endDate = DateUtils.parseUtcDateTime(json.getString("end_date"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + json.getString("end_date"));
            endDate = new Date(0);
        }

        Picture picture = null;
        try {
            picture = PictureParser.parsePicture(json.getJSONObject("picture"));
        } catch (JSONException e) { /* normal; do nothing */ }

        boolean isPublished = json.getBoolean("is_published");

        return new CarouselItem(id, title, subtitle1, subtitle2, targetType, targetId, position, created, lastModified, picture, startDate,
                endDate, isPublished);

    }
}
