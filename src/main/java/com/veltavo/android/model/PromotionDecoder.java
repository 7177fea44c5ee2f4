/*
 * Builds a Promotion from JSON, decoding its pictures, addons and fulfillments arrays through
 * PictureParser, PromotionAddonDecoder and FulfillmentParser. All fields but memorabilia_type are
 * required, and every array element must decode, so one bad picture, addon or fulfillment fails
 * the whole promotion.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionDecoder {
    public static Promotion decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String name = json.getString("name");
        String sku = json.getString("sku");
        String description = json.getString("description");
        String category = json.getString("category");
        String subcategory = json.getString("subcategory");
        // The three arrays must be present; an empty array simply yields an empty list.
        JSONArray picturesArray = json.getJSONArray("pictures");
        List<Picture> pictures = new ArrayList<Picture>();
        for (int i = 0; i < picturesArray.length(); ++i) {
            pictures.add(PictureParser.parsePicture(picturesArray.getJSONObject(i)));
        }
        // Prices are read as whole integers; getInt throws if either is absent or not convertible.
        int regularPrice = json.getInt("regular_price");
        int promotionalPrice = json.getInt("promotional_price");
        JSONArray addonsArray = json.getJSONArray("addons");
        List<PromotionAddon> addons = new ArrayList<PromotionAddon>();
        for (int i = 0; i < addonsArray.length(); ++i) {
            addons.add(PromotionAddonDecoder.decode(addonsArray.getJSONObject(i)));
        }
        JSONArray fulfillArr = json.getJSONArray("fulfillments");
        List<Fulfillment> fulfillments = new ArrayList<Fulfillment>();
        for (int i = 0; i < fulfillArr.length(); ++i) {
            fulfillments.add(FulfillmentParser.parseFulfillment(fulfillArr.getJSONObject(i)));
        }
        String bannerText = json.getString("banner_text");
        // The empty-string default keeps memorabiliaType non-null for promotions that lack it.
        String memorabiliaType = "";
        try {
            memorabiliaType = json.getString("memorabilia_type");
        } catch (JSONException e) {
        }
        return new Promotion(id, name, sku, description, category, subcategory, pictures,
                regularPrice, promotionalPrice, addons, fulfillments, bannerText, memorabiliaType);
    }
}
