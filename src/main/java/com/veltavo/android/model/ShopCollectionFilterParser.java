/*
 * Reads a shop collection filter's id, name, published flag, owning collection id and English
 * name. All five keys are required.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopCollectionFilterParser {

    public static ShopCollectionFilter parseShopCollectionFilter(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String name = jo.getString("name");
        boolean published = jo.getBoolean("published");
        long shopCollectionId = jo.getLong("shop_collection_id");
        String nameEn = jo.getString("name_en");
        return new ShopCollectionFilter(id, name, published, shopCollectionId, nameEn);
    }
}
