/*
 * Builds a Promo from seven required JSON fields plus an optional picture; a missing required
 * field throws JSONException, while a missing or malformed picture leaves it null.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoDecoder {
    public static Promo decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String screenTitle = json.getString("screen_title");
        String title = json.getString("title");
        String subtitle = json.getString("subtitle");
        String description = json.getString("description");
        // target and target_text are kept as plain strings; nothing here interprets them.
        String target = json.getString("target");
        String targetText = json.getString("target_text");
        Picture picture = null;
        try {
            picture = PictureParser.parsePicture(json.getJSONObject("picture"));
        } catch (JSONException e) {
        }

        return new Promo(id, screenTitle, title, subtitle, description, target, targetText, picture);
    }
}
