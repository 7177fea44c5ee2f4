/*
 * Builds a Game from a JSON object. The id, datetime and both nested teams are required, while
 * season, season_simple and the score are optional.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class GameParser {
	
	private static final String TAG = "GameParser";

	public static Game parse(JSONObject obj) throws JSONException {
		
		long id = obj.getLong("id");
		
		Date datetime;
		try {
			// Uses parseTimestamp rather than parseUtcDateTime, so the text it accepts is whatever
			// that method parses. A failure logs a warning and uses the epoch.
			datetime = DateUtils.parseTimestamp(obj.getString("datetime"));
		} catch (ParseException e) {
			Log.w(TAG, "Coulnd't parse datetime: " + obj.getString("datetime"));
			datetime = new Date(0);
		}
		
		Team homeTeam = TeamParser.parse(obj.getJSONObject("home_team"));
		Team awayTeam = TeamParser.parse(obj.getJSONObject("away_team"));
		
		String season;
		try {
			season = obj.getString("season");
		} catch (JSONException e) {
			season = "";
		}
		
		Score score = null;
		try {
			// ScoreParser reads from the game object itself, not from a nested key, and any
			// JSONException leaves the score null.
			score = ScoreParser.parse(obj);
		} catch (JSONException e) {/* normal; do nothing */}
		
		String seasonSimple;
		try {
			seasonSimple = obj.getString("season_simple");
		} catch (JSONException e) { seasonSimple = ""; }
		
		return new Game(id, datetime, homeTeam, awayTeam, season, score, seasonSimple);
	}
}
