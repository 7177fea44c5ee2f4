package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GameEventParser {

    /**
     * Parses a game-day event with optional coordinates and picture. Its id, title, location and
     * description are required.
     */
    public static GameEvent parseGameEvent(JSONObject jo) throws JSONException {

        long id = jo.getLong("id");
        String title = jo.getString("title");
        String location = jo.getString("location");
        String description = jo.getString("description");
        double latitude = 0;
        double longitude = 0;
        // Both coordinates share one try. If latitude parses but longitude is missing, latitude
        // keeps its value while longitude stays 0. If latitude fails, longitude is never read.
        try {
            latitude = jo.getDouble("latitude");
            longitude = jo.getDouble("longitude");
        } catch (JSONException ignored) {
        }

        Picture picture = null;
        // A missing or malformed picture leaves null.
        try {
            picture = PictureParser.parsePicture(jo.getJSONObject("picture"));
        } catch (JSONException ignored) {
        }

        return new GameEvent(id, title, location, description, latitude, longitude, picture);
    }
}
