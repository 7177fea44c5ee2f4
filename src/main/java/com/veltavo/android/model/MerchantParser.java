/*
 * Builds a Merchant from JSON. id, name, description, category and a sections array are required,
 * while the logo is optional and becomes null on any JSONException from PictureParser.
 */
package com.veltavo.android.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantParser {

    public static Merchant parseMerchant(JSONObject object) throws JSONException {
        long id = object.getLong("id");
        String name = object.getString("name");
        String description = object.getString("description");
        String category = object.getString("category");

        Picture logo = null;
        try {
            logo = PictureParser.parsePicture(object.getJSONObject("logo"));
        } catch (JSONException e) {}

        JSONArray sections = object.getJSONArray("sections");
        ArrayList<String> provided = new ArrayList<String>();
        // Each section entry is copied as a string in array order; an empty array gives an empty
        // list.
        for (int i = 0; i < sections.length(); ++i) {
            provided.add(sections.getString(i));
        }

        return new Merchant(id, name, description, category, logo, provided);
    }
}
