/*
 * Builds an InstagramImage and tolerates each absent or null key: url becomes null, and width or
 * height becomes -1.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class InstagramImageParser {
	public static InstagramImage parse(JSONObject json) throws JSONException {
		
		String url = !json.isNull("url") ? json.getString("url") : null;
		int width = !json.isNull("width") ? json.getInt("width") : -1;
		int height = !json.isNull("height") ? json.getInt("height") : -1;
		
		return new InstagramImage(url, width, height);
	}
}
