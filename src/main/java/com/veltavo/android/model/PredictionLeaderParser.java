/*
 * Builds a PredictionLeader from points, place, num_correct and a nested user that UserParser
 * reads; any missing key throws JSONException.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionLeaderParser {

	public static PredictionLeader parse(JSONObject json) throws JSONException {
		int points = json.getInt("points");
		int place = json.getInt("place");
		int numCorrect = json.getInt("num_correct");
		User user = UserParser.parse(json.getJSONObject("user"));
		
		return new PredictionLeader(points, place, numCorrect, user);
	}
}
