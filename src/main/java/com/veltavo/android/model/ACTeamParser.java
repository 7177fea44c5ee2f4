/*
 * Reads a team's id, name, year and default flag from JSON. All four keys are required; any
 * missing or mistyped one throws JSONException to the caller.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ACTeamParser {

    public static ACTeam parseACTeam(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String name = jo.getString("name");
        int year = jo.getInt("year");
        boolean defaultTeam = jo.getBoolean("default_team");
        return new ACTeam(id, name, year, defaultTeam);
    }
}
