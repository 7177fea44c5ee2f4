/*
 * Builds an ACTeamMember from a JSON object whose "ac_team" and "ac_user" parts are parsed
 * separately, with a failure in either one leaving that part null.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ACTeamMemberParser {
    public static ACTeamMember parseACTeamMember(JSONObject jo) {
        ACTeam acTeam = null;
        ACUser acUser = null;
        try {
            // Any JSONException, from a missing key or from a required field inside the nested
            // parser, is swallowed, so callers must expect a null team.
            acTeam = ACTeamParser.parseACTeam(jo.getJSONObject("ac_team"));
        } catch (JSONException e) {
        }
        try {
            // As with the team, a missing or malformed user leaves acUser null, and the member is
            // still built.
            acUser = ACUserParser.parseACUser(jo.getJSONObject("ac_user"));
        } catch (JSONException e) {
        }
        return new ACTeamMember(acTeam, acUser);
    }
}
