/*
 * Builds a SpotifyUser from JSON without failing on missing data. An absent or null "id" or
 * "display_name" leaves that field as an empty string.
 */
package com.veltavo.android.model.music;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyUserParser {
    public static SpotifyUser parseUser(JSONObject source) throws JSONException {

        String userId = "";
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // skips the assignment.
            if (!source.isNull("id")) {
                userId = source.getString("id");
            }
        }
        catch (JSONException ex) {
            // Do nothing.
        }

        String displayName = "";
        try {
            if (!source.isNull("display_name")) {
                displayName = source.getString("display_name");
            }
        }
        catch (JSONException ex) {
            // Do nothing.
        }

        return new SpotifyUser(userId, displayName);
    }
}
