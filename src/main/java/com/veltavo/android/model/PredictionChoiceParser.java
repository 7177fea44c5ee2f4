/*
 * Reads id, title and position into a PredictionChoice; any missing or mistyped key throws
 * JSONException.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PredictionChoiceParser {

	public static PredictionChoice parse (JSONObject json) throws JSONException {
		long id = json.getLong("id");
		String title = json.getString("title");
		int position = json.getInt("position");
		return new PredictionChoice(id, title, position);
	}
}
