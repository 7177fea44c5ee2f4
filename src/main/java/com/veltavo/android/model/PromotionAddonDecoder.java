/*
 * Builds a PromotionAddon from four required fields, id, name, price and quantity, throwing
 * JSONException if any is absent or not convertible.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionAddonDecoder {
    public static PromotionAddon decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String name = json.getString("name");
        int price = json.getInt("price");
        int quantity = json.getInt("quantity");
        return new PromotionAddon(id, name, price, quantity);
    }
}
