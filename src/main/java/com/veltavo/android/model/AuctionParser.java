/*
 * Converts an auction JSON object into an Auction and hands the nested pictures, high bidder, user
 * token bid and fulfillments to PictureParser, UserParser, AuctionBidParser and FulfillmentParser.
 * Fields that may be left out are wrapped in try blocks with defaults. All other keys throw
 * JSONException out of parse, which aborts the whole auction.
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

public class AuctionParser {
	
	private static final String TAG = "AuctionParser";

	public static Auction parse(JSONObject json) throws JSONException {

		long id = json.getLong("id");
		String name = json.getString("name");
		String description = json.getString("description");
		
		JSONArray jsonPictures = json.getJSONArray("pictures");
		List<Picture> pictures = new ArrayList<Picture>();
		// Each picture must parse, because an error inside PictureParser is not caught here, so
		// one bad entry fails the auction. An empty array gives an empty list.
		for (int i=0; i < jsonPictures.length(); i++) {
			pictures.add(PictureParser.parsePicture(jsonPictures.getJSONObject(i)));
		}
		
		int startBid = json.getInt("start_bid");

		// 0 stands for no current bid when the key is absent or is not an integer.
		int currentBid = 0;
		try {
			currentBid = json.getInt("current_bid");
		} catch (JSONException e) { /* normal; do nothing */ }

		int minimumBid = json.getInt("minimum_bid");

		int numBids = json.getInt("num_bids");

		Date startTime;
		try {
			startTime = DateUtils.parseUtcDateTime(json.getString("start_time"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + json.getString("start_time"));
			startTime = new Date(0);
		}

		Date endTime;
		try {
			endTime = DateUtils.parseUtcDateTime(json.getString("end_time"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse date: " + json.getString("end_time"));
			endTime = new Date(0);
		}

		User highBidder = null;
		try {
			// Stays null when high_bidder is absent, is not an object, or fails inside UserParser;
			// user_token_bid below follows the same pattern.
			highBidder = UserParser.parse(json.getJSONObject("high_bidder"));
		} catch (JSONException e) { /* normal; do nothing */ }

		boolean isPaid = json.getBoolean("is_paid");

		AuctionBid userTokenBid = null;
		try {
			userTokenBid = AuctionBidParser.parse(json.getJSONObject("user_token_bid"));
		} catch (JSONException e) { /* normal; do nothing */ }

		JSONArray jsonFulfillments = json.getJSONArray("fulfillments");
		List<Fulfillment> fulfillments = new ArrayList<Fulfillment>();
		for (int i=0; i < jsonFulfillments.length(); i++) {
			fulfillments.add(FulfillmentParser.parseFulfillment(jsonFulfillments.getJSONObject(i)));
		}
		
		String bannerText = json.getString("banner_text");
		boolean isEnded = json.getBoolean("is_ended");

		Date currentTime;
		try {
			currentTime = DateUtils.parseUtcDateTime(json.getString("current_time"));
		} catch (ParseException e) {
			Log.e(TAG, "Couldn't parse current_time date: " + json.getString("current_time"));
			currentTime = new Date(0);
		}
		
		long shopifyProductId;
		// -1 marks an auction with no product id when the key is absent or JSON null. A present
		// but non-numeric value still throws.
		if (!json.isNull("shopify_product_id")) {
			shopifyProductId = json.getLong("shopify_product_id");
		} else {
			shopifyProductId = -1L;
		}
		
		boolean isShopifyFinalPriceSet = json.getBoolean("is_shopify_final_price_set");

		boolean isMembersOnly;
		try {
			// Defaults to false when the key is missing or is not a boolean.
			isMembersOnly = json.getBoolean("is_members_only");
		} catch (JSONException je) {
			isMembersOnly = false;
		}
		return new Auction(id, name, description, pictures, startBid, currentBid, minimumBid, numBids, startTime, endTime,
				highBidder, isPaid, userTokenBid, fulfillments, bannerText, isEnded, currentTime, shopifyProductId, isShopifyFinalPriceSet, isMembersOnly);
	}
}
