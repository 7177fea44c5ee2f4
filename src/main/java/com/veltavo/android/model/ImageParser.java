/*
 * Creates Image objects either from a JSON object with url, width and height, or from a bare URL
 * string, where the size is unknown and both sides are set to 0.
 */
package com.veltavo.android.model;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageParser {
	
	public static Image parse(JSONObject json) throws JSONException {
		
		String url = json.getString("url");
		int width = json.getInt("width");
		int height = json.getInt("height");
		
		return new Image(null, url, width, height);
	}
	
	public static Image fromUrl(String urlString) throws MalformedURLException, IOException {
		return new Image(null, urlString, 0, 0);
	}
}
