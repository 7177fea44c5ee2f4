/*
 * Turns one venue JSON object into a FoursquareVenue. Id, name, photos.groups, location.lat and
 * location.lng are required, and a missing one throws JSONException out of parse. Address, city
 * and state are optional: a missing location object, a missing key or a JSON null each become
 * null.
 */
package com.veltavo.android.events;

import com.veltavo.android.proxy.MySeatApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueParser {
    public static FoursquareVenue parse(JSONObject venue) throws JSONException, MySeatApiException {
        String venueId = venue.getString("id");
        String venueName = venue.getString("name");

        String venueAddress;

        try {
            // isNull is true for an absent key as well as for JSON null, so both give null. The
            // catch covers a missing location object.
            venueAddress = venue.getJSONObject("location").isNull("address") ? null
                    : venue.getJSONObject("location").getString("address");
        } catch (JSONException e) {
            venueAddress = null;
        }

        String venueCity;
        try {
            venueCity = venue.getJSONObject("location").isNull("city") ? null
                    : venue.getJSONObject("location").getString("city");
        } catch (JSONException e) {
            venueCity = null;
        }


        String venueState;
        try {
            venueState = venue.getJSONObject("location").isNull("state") ? null
                    : venue.getJSONObject("location").getString("state");
        } catch (JSONException e) {
            venueState = null;
        }



        String venueLogo = null;



        // Get the Venue Logo
        JSONArray photoGroups = venue.getJSONObject("photos").getJSONArray("groups");
        // The loop does not stop at a match, so when several groups have type venue, the last one
        // sets the logo. With none, the logo stays null.
        for (int j = 0; j < photoGroups.length(); j++)
        {
            JSONObject photoGroup = photoGroups.getJSONObject(j);
            // If a venue photo group exists, build the logo url from its first item
            if (photoGroup.getString("type").equals("venue"))
            {
                // Example: prefix "P/" and suffix "/S.jpg" give "P/300x300/S.jpg". An empty items
                // array throws JSONException out of parse.
                venueLogo = photoGroup.getJSONArray("items").getJSONObject(0).getString("prefix") +
                        "300x300" + photoGroup.getJSONArray("items").getJSONObject(0).getString("suffix");
            }
        }

        // getString also returns the text of a JSON number, so lat and lng parse whether they are
        // sent as numbers or as strings.
        double venueLatitude = Double.parseDouble(venue.getJSONObject("location").getString("lat"));
        double venueLongitude = Double.parseDouble(venue.getJSONObject("location").getString("lng"));

        return new FoursquareVenue(venueId, venueName, venueAddress,
                venueCity, venueState, venueLogo, venueLatitude, venueLongitude);
    }
}
