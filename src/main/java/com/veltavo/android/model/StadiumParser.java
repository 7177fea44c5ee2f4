/*
 * Builds a Stadium from JSON, including its nested state and country objects. Ids and the map
 * image have defaults, but the name, address, city, zip, coordinates, state and country are
 * required. The seating image is built from a URL through ImageParser.fromUrl.
 */
package com.veltavo.android.model;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class StadiumParser {

    public static Stadium parseStadium(JSONObject jo) throws JSONException {

        // A missing venue id gives 0.
        long venueId = 0;
        try {
            venueId = jo.getLong("venue_id");
        } catch (JSONException ignored) {
        }
        String name = jo.getString("name");

        Image stadiumSeatingImage = null;
        // Only MalformedURLException and IOException are caught here, leaving the image null. A
        // missing "stadium_seating_image_url" raises JSONException, which is not caught and fails
        // the whole stadium.
        try {
            stadiumSeatingImage = ImageParser.fromUrl(jo.getString("stadium_seating_image_url"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // uid is read from the same "venue_id" key as venueId, so both get the same value, or 0
        // when the key is absent.
        long uid = 0;
        try {
            uid = jo.getLong("venue_id");
        } catch (JSONException ignored) {
        }
        String address = jo.getString("address");
        String city = jo.getString("city");
        JSONObject stateJo = jo.getJSONObject("state");
        long stateId = stateJo.getLong("id");
        String stateName = stateJo.getString("name");
        String stateAbbr = stateJo.getString("name_short");
        long countryId = 0;
        // The state's country id is optional and defaults to 0, separately from the country object
        // parsed below.
        try {
            countryId = stateJo.getLong("country_id");
        } catch (JSONException ignored) {
        }
        State state = new State(stateId, countryId, stateName, stateAbbr);
        // The "country" object and its id, name and short name are required.
        JSONObject countryJo = jo.getJSONObject("country");
        long countryId1 = countryJo.getLong("id");
        String name1 = countryJo.getString("name");
        String abbr = countryJo.getString("name_short");
        Country country = new Country(countryId1, name1, abbr);
        String zip = jo.getString("zip");
        double latitude = jo.getDouble("latitude");
        double longitude = jo.getDouble("longitude");


        String mapImage = null;
        try {
            // A null or missing map URL becomes an empty string, so mapImage is null only if the
            // catch runs.
            if (!jo.isNull("stadium_map_image_url")) {
                mapImage = jo.getString("stadium_map_image_url");
            } else {
                mapImage = "";
            }
        } catch (JSONException ignored) {
        }

        return new Stadium(venueId, name, stadiumSeatingImage, uid, address, city, state, country, zip, latitude, longitude, mapImage);
    }
}
