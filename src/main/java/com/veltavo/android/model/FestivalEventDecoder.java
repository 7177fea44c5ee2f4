/*
 * Turns one JSON object into a FestivalEvent. id and description are required, and start and end
 * must be present but fall back to the epoch when their text does not parse. Every other field is
 * optional, defaulting to an empty string or zero. A JSONException from a required key propagates
 * to the caller.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FestivalEventDecoder {
    private static final String TAG = "FestivalEventDecoder";

    public static FestivalEvent decode(JSONObject object) throws JSONException {
        Long id = object.getLong("id");
        String description = object.getString("description");

        Date start = null;
        try {
            // Only ParseException is caught here; if "start" is absent, getString throws
            // JSONException and the whole decode fails.
            start = DateUtils.parseUtcDateTime(object.getString("start"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("start"));
            // OK, just make date as early as possible
            start = new Date(0);
        }
        Date end = null;
        try {
            end = DateUtils.parseUtcDateTime(object.getString("end"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("end"));
            // OK, just make date as early as possible
            end = new Date(0);
        }

        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // yields "" instead of reaching getString.
        String image_featured = object.isNull("image_featured") ? "" :
                object.getString("image_featured");
        String image_square = object.isNull("image_square") ? "" :
                object.getString("image_square");

        String locationName = object.isNull("location_name") ? "" :
                object.getString("location_name");
        String locationAddress = object.isNull("location_address") ? "" :
                object.getString("location_address");

        // Coordinates are narrowed from double to float. Near 43 degrees the float spacing is
        // about 4e-6, so roughly five decimal places survive. A missing value becomes 0, so
        // callers cannot tell a missing coordinate from a real 0.
        float location_latitude = object.isNull("location_latitude") ? 0.f :
                (float)object.getDouble("location_latitude");
        float location_longitude = object.isNull("location_longitude") ? 0.f :
                (float)object.getDouble("location_longitude");

        String tickets_url = object.isNull("tickets_url") ? "" :
                object.getString("tickets_url");

        String title = object.isNull("title") ? "" :
                object.getString("title");

        String website = object.isNull("website") ? "" :
                object.getString("website");

        String location_image = object.isNull("location_image") ? "" :
                object.getString("location_image");

        // The arguments are positional and many adjacent ones are Strings, so their order must
        // match the FestivalEvent constructor exactly.
        return new FestivalEvent(id, description, start, end, image_featured, image_square,
                locationName, locationAddress, location_latitude, location_longitude,
                tickets_url, title, website, location_image);
    }

}
