/*
 * Builds a Status from the id and the section, row, seat and type strings; each key is required
 * and throws JSONException if absent.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusParser {

	public static Status parse(JSONObject json) throws JSONException {
		
		long id = json.getLong("id");
		String section = json.getString("section");
		String row = json.getString("row");
		String seat = json.getString("seat");
		String type = json.getString("type");

		return new Status(id, section, row, seat, type);
	}
}
