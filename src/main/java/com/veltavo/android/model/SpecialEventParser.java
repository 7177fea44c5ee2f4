/*
 * Parses a special event's id, name and UTC date-time. An unparseable date falls back to the
 * epoch.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class SpecialEventParser {
    private static final String TAG = "SpecialEventParser";

    public static SpecialEvent parseSpecialEvent(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String name = jo.getString("name");
        Date date;
        try {
            // A ParseException is logged, and the event keeps new Date(0) so that it is still
            // usable.
            date = DateUtils.parseUtcDateTime(jo.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("datetime"));
            date = new Date(0);
        }

        return new SpecialEvent(id, name, date);
    }
}
