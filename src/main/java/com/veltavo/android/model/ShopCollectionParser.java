/*
 * Parses a shop collection. Its identity, position and publish flag are required, and so is its
 * filter list. The Shopify-related fields, target, picture and date get fixed defaults when absent
 * or unreadable. The filters are parsed one by one by ShopCollectionFilterParser, and one failing
 * filter fails the collection.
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

public class ShopCollectionParser {
    public static final String TAG = "ShopCollectionParser";

    public static ShopCollection parse(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String name = jo.getString("name");
        long teamId = jo.getLong("team_id");
        int position = jo.getInt("position");
        boolean published = jo.getBoolean("published");

        // The sentinel -1 marks a collection with no Shopify id or storefront id, and an empty
        // string marks a missing handle.
        long shopifyId = -1;
        long shopifyStorefrontId = -1;
        String shopifyHandle = "";
        String queryTarget = null;

        // Each Shopify field is read in its own try, so a missing one does not reset the others.
        try {
            shopifyId = jo.getLong("shopify_id");
        } catch (JSONException ignore) {
        }

        try {
            shopifyStorefrontId = jo.getLong("shopify_storefront_id");
        } catch (JSONException ignore) {
        }

        try {
            shopifyHandle = jo.getString("shopify_handle");
        } catch (JSONException ignore) {
        }

        // queryTarget stays null unless "target" is present, not null and non-empty. For example,
        // "target":"" also gives null.
        if (!jo.isNull("target")) {
            try {
                String target = jo.getString("target");

                if (!target.equals(""))
                    queryTarget = target;
            } catch (JSONException ignored) {
            }
        }

        Date newsDate;
        try {
            // A bad "datetime" is logged and replaced by the epoch, new Date(0).
            newsDate = DateUtils.parseUtcDateTime(jo.getString("datetime"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("datetime"));
            newsDate = new Date(0);
        }
        Picture picture = null;
        // A missing or malformed picture leaves null.
        try {
            picture = PictureParser.parsePicture(jo.getJSONObject("picture"));
        } catch (JSONException ignored) {
        }

        // "shop_collection_filters" is required, and an empty array gives an empty list.
        JSONArray shopCollectionFiltersJa = jo.getJSONArray("shop_collection_filters");
        List<ShopCollectionFilter> shopCollectionFilters = new ArrayList<>();
        for (int i = 0; i < shopCollectionFiltersJa.length(); i++)
            shopCollectionFilters.add(ShopCollectionFilterParser.parseShopCollectionFilter(shopCollectionFiltersJa.getJSONObject(i)));

        // shopifyStorefrontId is passed last, after the filters, unlike its declaration order
        // above.
        return new ShopCollection(id, name, picture, teamId, position, published, newsDate, shopifyId, shopifyHandle, queryTarget, shopCollectionFilters, shopifyStorefrontId);
    }
}
