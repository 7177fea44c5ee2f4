/*
 * Builds an AuctionBid from its id, max_bid and datetime keys. A missing or non-numeric key throws
 * JSONException, while an unparseable datetime is logged and replaced by the epoch so the bid is
 * still returned.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class AuctionBidParser {
	
	private static final String TAG = "AuctionBidParser";

	public static AuctionBid parse(JSONObject json) throws JSONException {

		long id = json.getLong("id");
		long maxBid = json.getLong("max_bid");

		Date date;
		try {
			date = DateUtils.parseUtcDateTime(json.getString("datetime"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + json.getString("datetime"));
			date = new Date(0);
		}

		return new AuctionBid(id, maxBid, date);

	}

}
