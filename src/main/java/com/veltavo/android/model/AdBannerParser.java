/*
 * Reads a banner's width, height and url from JSON. All three are required.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AdBannerParser {
    public static AdBanner parseAdBanner(JSONObject jo) throws JSONException {
        int width = jo.getInt("width");
        int height = jo.getInt("height");
        String url = jo.getString("url");
        return new AdBanner(width, height, url);
    }
}
