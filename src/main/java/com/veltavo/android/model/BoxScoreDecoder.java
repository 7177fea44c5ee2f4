/*
 * Turns a JSON box score into a BoxScore by reading the score list from a nested array and a fixed
 * set of stat fields, defaulting anything missing instead of failing, so no JSONException escapes
 * decode.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxScoreDecoder {
    public static BoxScore decode(JSONObject json) throws JSONException {
        List<Integer> boxScore = new ArrayList<Integer>();
        try {
            JSONArray boxScoreJson = json.getJSONArray("boxscore");
            for (int i = 0; i < boxScoreJson.length(); ++i) {
                // Each entry is itself an array and only its second element is kept; for example
                // [[1,7],[2,3]] yields [7,3].
                boxScore.add(boxScoreJson.getJSONArray(i).getInt(1));
            }
        } catch (JSONException e) {
            // Any bad entry discards the whole list, so the result is either complete or empty,
            // never partial.
            boxScore = new ArrayList<Integer>();
        }

        Map<String, String> stats = new HashMap<String, String>();
        List<String> statNames = new ArrayList<String>();
        statNames.add("first_downs");
        statNames.add("fumbles");
        statNames.add("passes_attempted");
        statNames.add("passes_completed");
        statNames.add("passing_yards");
        statNames.add("penalties");
        statNames.add("penalty_yards");
        statNames.add("possession_minutes");
        statNames.add("possession_seconds");
        statNames.add("rushes_attempted");
        statNames.add("rushing_yards");
        statNames.add("total_plays");
        statNames.add("total_yards");
        statNames.add("fumbles_lost");
        statNames.add("passes_intercepted");
        for (String statName : statNames) {
            String statValue = "";
            try {
                statValue = json.getString(statName);
            } catch (JSONException e) {
            }
            // Every listed name is stored, with an empty string when the field is absent, so
            // getStat returns non-null for all fifteen of these names.
            stats.put(statName, statValue);
        }

        return new BoxScore(boxScore, stats);
    }
}
