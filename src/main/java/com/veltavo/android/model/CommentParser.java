/*
 * Builds a Comment from its id, message, datetime and a nested user that UserParser reads. A
 * missing key or a bad user throws JSONException, while an unparseable datetime is logged and
 * becomes the epoch.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class CommentParser {
	
	private static final String TAG = "CommentParser";

	public static Comment parse(JSONObject json) throws JSONException {
		
		long id = json.getLong("id");
		String message = json.getString("message");
		
		Date datetime;
		try {
			datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + json.getString("datetime"));
			datetime = new Date(0);
		}
		
		User user = UserParser.parse(json.getJSONObject("user"));
		
		return new Comment(id, message, datetime, user);
	}
}
