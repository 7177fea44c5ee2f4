/*
 * Builds a State from id, country_id, name and name_short, all required, so any missing key throws
 * JSONException.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StateParser {

	public static State parse(JSONObject json) throws JSONException {
		
		long id = json.getLong("id");
		long countryId = json.getLong("country_id");
		String name = json.getString("name");
		String nameShort = json.getString("name_short");
		
		return new State(id, countryId, name, nameShort);
	}
}
