/*
 * Builds a PredictionPrize from JSON; id, event_id, team_id, title, description and quantity are
 * required, while the picture is optional.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionPrizeDecoder {
    public static PredictionPrize decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        long eventId = json.getLong("event_id");
        long teamId = json.getLong("team_id");
        String title = json.getString("title");
        String description = json.getString("description");
        int quantity = json.getInt("quantity");
        Picture picture = null;
        try {
            // An absent or unparsable picture leaves it null rather than failing the prize.
            picture = PictureParser.parsePicture(json.getJSONObject("picture"));
        } catch (JSONException e) {
        }
        return new PredictionPrize(id, eventId, teamId, title, description, quantity, picture);
    }
}
