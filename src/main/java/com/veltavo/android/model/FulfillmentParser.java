/*
 * Reads a fulfillment option's id, type, name and instructions, all of which are required.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FulfillmentParser {

    public static Fulfillment parseFulfillment(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String type = jo.getString("fulfillment_type");
        String name = jo.getString("fulfillment_name");
        String instructions = jo.getString("instructions");

        return new Fulfillment(id, type, name, instructions);
    }
}
