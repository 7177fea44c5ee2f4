/*
 * Converts a prediction JSON object into a Prediction, including its nested picture and comment
 * list. Four dates are parsed through DateUtils with the epoch as fallback, and the results string
 * is split into a list of longs. Required keys throw JSONException and abort the prediction.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class PredictionParser {

	private static final String TAG = "PredictionParser";
	
	public static Prediction parse(JSONObject json) throws JSONException {
		
		long id = json.getLong("id");
		long eventId = json.getLong("event_id");
		long teamId = json.getLong("team_id");
		String title = json.getString("title");
		String type = json.getString("type");
		Picture picture = null;
		
		try {
			picture = PictureParser.parsePicture(json.getJSONObject("picture"));
		} catch (JSONException e) { /* normal; do nothing */ }
		
		Date datetime;
		try {
			datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse datetime: " + json.getString("datetime"));
			datetime = new Date(0);
		}
		
		Date predictionEndDate;
		try {
			predictionEndDate = DateUtils.parseUtcDateTime(json.getString("prediction_end_date"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse prediction_end_date: " + json.getString("prediction_end_date"));
			predictionEndDate = new Date(0);
		}
		
		Date resultsExpectedDate;
		try {
			// This date goes through parseDate instead of parseUtcDateTime, so the text it accepts
			// is whatever parseDate accepts.
			resultsExpectedDate = DateUtils.parseDate(json.getString("results_expected_date"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse results_expected_date: " + json.getString("results_expected_date"));
			resultsExpectedDate = new Date(0);
		}
		
		Date resultsPostedDate;
		try {
			// A failure here is not logged and quietly becomes Date(0).
			resultsPostedDate = DateUtils.parseUtcDateTime(json.getString("results_posted_date"));
		} catch (ParseException e) {
			resultsPostedDate = new Date(0);
		}
		
		List<Long> results = new ArrayList<Long>();
		
		String resultsString = json.getString("results");
		if (resultsString != null && !resultsString.equals("")) {
			// Splits a comma list such as "12,7" into [12, 7], and an empty string gives an empty
			// list. An entry that Long.parseLong rejects, such as " 7" with a space, throws
			// NumberFormatException, which is not a JSONException.
			String[] resultsArr = resultsString.split(",");
			for (int i=0; i < resultsArr.length; i++) {
				results.add(Long.parseLong(resultsArr[i]));
			}
		}
		
		int numPlayers = json.getInt("num_players");
		int numLikes = json.getInt("num_likes");
		boolean hasLiked = json.getBoolean("has_liked");
		int numComments = json.getInt("num_comments");
		long potentialPoints = json.getLong("potential_points");
		
		JSONArray commentsJson = json.getJSONArray("comments");
		List<Comment> comments = new ArrayList<Comment>();
		for (int i=0; i < commentsJson.length(); i++) {
			// Each comment goes through CommentParser, so one failing comment fails the whole
			// prediction.
			comments.add(CommentParser.parse(commentsJson.getJSONObject(i)));
		}
		
		return new Prediction(id, eventId, teamId, title, type, picture, datetime, predictionEndDate, resultsExpectedDate, 
				resultsPostedDate, results, numPlayers, numLikes, numComments, potentialPoints, comments, 3, hasLiked);
	}
}
