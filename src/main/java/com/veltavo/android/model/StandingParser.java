/*
 * Builds a Standing from a JSON object in which only the nested team is required. Every other
 * field is read in its own try block, which prints the stack trace and falls back to 0 or an empty
 * string when the key is missing or mistyped.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StandingParser {

	public static Standing parse(JSONObject obj) throws JSONException {
		// TeamParser errors are not caught, so a missing or malformed team throws JSONException
		// and no Standing is built, unlike the lenient fields below.
		Team team = TeamParser.parse(obj.getJSONObject("team"));
		
		int wins;
		try {
			wins = obj.getInt("wins");
		} catch (JSONException je) {
			je.printStackTrace();
			wins = 0;
		}
		int losses;
		try {
			losses = obj.getInt("losses");
		} catch (JSONException je) { 
			je.printStackTrace();
			losses = 0;
		}
		int ties;
		try {
			ties = obj.getInt("ties");
		} catch (JSONException je) {
			je.printStackTrace();
			ties = 0;
		}
		int standingsPoints;
		try {
			standingsPoints = obj.getInt("standings_points");
		} catch (JSONException je) {
			je.printStackTrace();
			standingsPoints = 0;
		}
		String winningPercentage;
		try {
			winningPercentage = obj.getString("winning_percentage");
		} catch (JSONException je) {
			je.printStackTrace();
			winningPercentage = "";
		}
		int streak;
		try {
			streak = obj.getInt("streak");
		} catch (JSONException je) {
			streak = 0;
			je.printStackTrace();
		}
		String season;
		try {
			season = obj.getString("season");
		} catch (JSONException je) {
			season = "";
			je.printStackTrace();
		}
		String divisionName;
		try {
			divisionName = obj.getString("division_name");
		} catch (JSONException je) {
			divisionName = "";
			je.printStackTrace();
		}
		return new Standing(team, wins, losses, ties, standingsPoints, winningPercentage, streak, season, divisionName);
	}
}
