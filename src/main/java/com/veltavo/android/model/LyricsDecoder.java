/*
 * Builds Lyrics from four optional string fields, each defaulting to an empty string when absent
 * or null, and catches each field's JSONException so one bad field does not stop the rest.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LyricsDecoder {
	public static Lyrics decode(JSONObject jsonObject) {
		String trackId = "";
		try {
			if (!jsonObject.isNull("track_id")) {
				trackId = jsonObject.getString("track_id");
			}
		} catch (JSONException e) { }
		
		String albumId = "";
		try {
			if (!jsonObject.isNull("album_id")) {
				albumId = jsonObject.getString("album_id");
			}
		} catch (JSONException e) { }
		
		String lyrics = "";
		try {
			if (!jsonObject.isNull("lyrics")) {
				lyrics = jsonObject.getString("lyrics");
			}
		} catch (JSONException e) { }
		
		String type = "";
		try {
			if (!jsonObject.isNull("type")) {
				type = jsonObject.getString("type");
			}
		} catch (JSONException e) { }
		
		// The constructor takes lyrics first and trackId third, the reverse of the read order.
		return new Lyrics(lyrics, albumId, trackId, type);
	}
}
