/*
 * Builds a Purchase from JSON, optionally decoding the promotion or auction nested in it and
 * always decoding its item fulfillment. Optional parts become null and a missing tax or shipping
 * price becomes 0; every other field is required.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseDecoder {
    public static Purchase decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String paypalId = json.getString("order_id");
        boolean isCompleted = json.getBoolean("is_completed");
        Promotion promotion;
        try {
            // A promotion whose own required fields are missing also becomes null here, since
            // PromotionDecoder's JSONException is caught.
            promotion = PromotionDecoder.decode(json.getJSONObject("promotion"));
        } catch (JSONException e) {
            promotion = null;
        }
        Auction auction;
        try {
            auction = AuctionParser.parse(json.getJSONObject("auction"));
        } catch (JSONException e) {
            auction = null;
        }
        // item_fulfillment has no fallback, so its absence throws JSONException out of decode.
        Fulfillment fulfillment = FulfillmentParser.parseFulfillment(json.getJSONObject("item_fulfillment"));
        String fulfillmentType = json.getString("type");
        String error = json.getString("error_message");
        String refNum = json.getString("merchant_ref_num");
        int tax, shipping;
        try {
            tax = json.getInt("tax");
        } catch (JSONException e) {
            tax = 0;
        }
        try {
            shipping = json.getInt("shipping_price");
        } catch (JSONException e) {
            shipping = 0;
        }
        int itemPrice = json.getInt("item_price");
        int totalPrice = json.getInt("total_price");
        return new Purchase(id, paypalId, isCompleted, error, fulfillmentType, refNum, tax, shipping,
                itemPrice, totalPrice, fulfillment, promotion, auction);
    }
}
