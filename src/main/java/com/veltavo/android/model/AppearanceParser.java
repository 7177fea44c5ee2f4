/*
 * Turns one appearance JSON object into an Appearance by reading each field in turn and passing
 * them all to the constructor. Required keys throw JSONException out of parse. Dates that fail to
 * parse, a missing picture, and null venue or ticket fields fall back to defaults, so one bad
 * value does not drop the record.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class AppearanceParser {

	private static final String TAG = "AppearanceParser";
	
	public static Appearance parse(JSONObject obj) throws JSONException {
		
		Long id = obj.getLong("id");
		String title = obj.getString("title");
		
		Date startDate;
		try {
			// A missing start_date key throws JSONException past this catch, which only handles
			// text that DateUtils cannot parse. That case is logged and uses the epoch, Date(0);
			// end_date below works the same way.
			startDate = DateUtils.parseUtcDateTime(obj.getString("start_date"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + obj.getString("start_date"));
			startDate = new Date(0);
		}
		
		Date endDate;
		try {
			endDate = DateUtils.parseUtcDateTime(obj.getString("end_date"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + obj.getString("end_date"));
			endDate = new Date(0);
		}
		
		boolean allDay = obj.getBoolean("all_day");
		
		Picture picture = null;
		// Any JSONException here leaves picture null, whether the picture is missing, is not an
		// object, or fails inside PictureParser.
		try {
			picture = PictureParser.parsePicture(obj.getJSONObject("picture"));
		} catch (JSONException e) { /* normal; do nothing */ }
		
		String venueId = obj.getString("venue_id");
		// isNull is true for an absent key or a JSON null, so these optional fields become empty
		// strings instead of throwing, and the coordinates below become 0.
		String venueName = (obj.isNull("venue_name")) ? "" : obj.getString("venue_name");
		String venueAddress = (obj.isNull("venue_address")) ? "" : obj.getString("venue_address");
		String venueCity = (obj.isNull("venue_city")) ? "" : obj.getString("venue_city");
		String venueState = (obj.isNull("venue_state")) ? "" : obj.getString("venue_state");
		float venueLatitude = (!obj.isNull("venue_latitude")) ? (float) obj.getDouble("venue_latitude") : 0;
		float venueLongitude = (!obj.isNull("venue_longitude")) ? (float) obj.getDouble("venue_longitude") : 0;
		String note = obj.getString("note");
		int numLikes = obj.getInt("num_likes");
		int numComments = obj.getInt("num_comments");
		boolean hasLiked = obj.getBoolean("has_liked");
		String ticketsUrl = (obj.isNull("tickets_url")) ? "" : obj.getString("tickets_url");
		
		return new Appearance(id, title, startDate, endDate, allDay, picture, venueId, venueName, venueAddress, venueCity, venueState, 
					venueLatitude, venueLongitude, note, numLikes, numComments, hasLiked, ticketsUrl);
		
	}
	
}
