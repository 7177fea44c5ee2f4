/*
 * Builds PlayerStats from a flat JSON object by walking all of its keys instead of reading fixed
 * ones. The id, team id and nested player get their own handling, and first_name, last_name and
 * number fill fields. Every other key lands in the stats map, so a new stat key needs no change
 * here.
 */
package com.veltavo.android.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerStatsParser {

	public static PlayerStats parse(JSONObject json) throws JSONException {
		
		long id = 0;
		long teamId = 0;
		String firstName = "";
		String lastName = "";
		String number = "";
		Map<String, String> stats = new HashMap<String, String>();
		RosterPlayer player = null;
		
		for (Iterator iter = json.keys(); iter.hasNext();) {
		    String key = (String)iter.next();
		    String strVal = null;
		    
		    switch (key) {
		    case "player_stats_id":
		    	try {
					// A non-numeric id is printed and ignored, which leaves it at 0.
					id = json.getLong(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	break;
		    case "team_id":
		    	try {
		    		teamId = json.getLong(key);
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	break;
		    case "player":
				if (!json.isNull(key)) { player = RosterPlayerParser.parse(json.getJSONObject(key)); }
				break;
		    default:
		    	try {
		    		// A JSON null leaves strVal null, so that name field or stats entry becomes
		    		// null instead of keeping its empty default.
		    		if (!json.isNull(key)) {
		    			strVal = json.getString(key);
		    		}
		    	} catch (JSONException e) {
		    		e.printStackTrace();
		    	}
		    	
		    	switch (key) {
		    	case "first_name":
		    		firstName = strVal;
		    		break;
			    case "last_name":
			    	lastName = strVal;
			    	break;
		    	case "number":
		    		number = strVal;
		    		break;
		    	default:
		    		stats.put(key, strVal);
		    	}
		    }
		} 
		return new PlayerStats(id, teamId, firstName, lastName, number, stats, player);
	}
}
