/*
 * Builds PredictionPoints from the required id, event_id, team_id, type, title, num_correct and
 * points keys. right_order defaults to false when it is absent or is not a boolean.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionPointsParser {

	public static PredictionPoints parse(JSONObject json) throws JSONException {
		
		long id = json.getLong("id");
		long eventId = json.getLong("event_id");
		long teamId = json.getLong("team_id");
		String type = json.getString("type");
		String title = json.getString("title");
		int numCorrect = json.getInt("num_correct");
		boolean rightOrder; 
		try {
			rightOrder = json.getBoolean("right_order");
		} catch (JSONException e) { /* normal; do nothing */ rightOrder = false; }
		int points = json.getInt("points");
		
		return new PredictionPoints(id, eventId, teamId, type, title, numCorrect, rightOrder, points);
	}
}
