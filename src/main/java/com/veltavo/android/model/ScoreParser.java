/*
 * Builds a Score from JSON. state and status_id are required and throw when missing, while
 * time_remaining and period default to null and team_id_possession defaults to 0.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ScoreParser {
    public static Score parse(JSONObject object) throws JSONException {
        String time = null;
        try {
            time = object.getString("time_remaining");
        } catch (JSONException e) {}

        int state = object.getInt("state");
        int status = object.getInt("status_id");

        // Scores default to -1 rather than 0, so a missing score stays distinguishable from an
        // actual score of 0.
        int awayScore = -1;
        try {
            awayScore = object.getInt("away_score");
        } catch (JSONException e) {}

        int homeScore = -1;
        try {
            homeScore = object.getInt("home_score");
        } catch (JSONException e) {}

        String period = null;
        try {
            period = object.getString("period");
        } catch (JSONException e) {}

        int teamIdPossession = 0;
        try {
            teamIdPossession = object.getInt("team_id_possession");
        } catch (JSONException e) {}

        return new Score(time, state, status, awayScore, homeScore, period, teamIdPossession);

    }
}
