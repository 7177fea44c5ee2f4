/*
 * Offers two builders for a Venue from JSON. parseVenue reads only id, name, address, city and
 * coordinates. parse also requires category, picture_url, distance and phone, reads num_memories
 * as optional, loads an image from picture_url, and passes the caller's has_calendar flag through
 * unchanged.
 */
package com.veltavo.android.model;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueParser {

    public static Venue parseVenue(JSONObject object) throws JSONException {
        String id = object.getString("id");
        String name = object.getString("name");
        String address = object.getString("address");
        String city = object.getString("city");
        double latitude = object.getDouble("latitude");
        double longitude = object.getDouble("longitude");

        return new Venue(id, name, address, city, latitude, longitude);
    }

    public static Venue parse(JSONObject object, boolean has_calendar) throws JSONException {
        String id = object.getString("id");
        String name = object.getString("name");
        String address = object.getString("address");
        String city = object.getString("city");
        double latitude = object.getDouble("latitude");
        double longitude = object.getDouble("longitude");
        String category = object.getString("category");

        Image image = null;
        String imageURL = object.getString("picture_url");
        // The image loader runs only for a non-empty picture_url; an empty string leaves image
        // null without any call.
        if (imageURL.length() != 0) {
            try {
                // MalformedURLException is a subclass of IOException, so it must be caught first.
                // Either failure is printed and leaves image null, so a bad image never fails the
                // venue.
                image = ImageParser.fromUrl(imageURL);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                image = null;
            } catch (IOException e1) {
                e1.printStackTrace();
                image = null;
            }
        }
        int distance = object.getInt("distance");
        String phone = object.getString("phone");

        int num_memories = 0;
        try {
            num_memories = object.getInt("num_memories");
        } catch(JSONException e) {}

        return new Venue(id, name, address, city, latitude, longitude, category, image,
                        distance, phone, num_memories, has_calendar);
    }

}
