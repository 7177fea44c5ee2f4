/*
 * Parses an ad from JSON. Its id, the two event ids and the "extra" object are required, while the
 * target, title, subtitle and banners are optional with fixed defaults.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdParser {
    public static Ad parseAd(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String eventIdDisplay = jo.getString("event_id_display");
        String eventIdTap = jo.getString("event_id_tap");
        // Without a "target" key the ad gets an empty string rather than null.
        String target = "";
        try {
            target = jo.getString("target");
        } catch (JSONException ignored) {
        }

        // Unlike the fields around it, a missing "extra" object throws and fails the whole ad.
        JSONObject extra = jo.getJSONObject("extra");

        // Title and subtitle stay null when absent, so consumers must null-check them.
        String title = null;
        try {
            title = extra.getString("banner_title");
        } catch (JSONException ignored) {
        }
        String subtitle = null;
        try {
            subtitle = extra.getString("banner_subtitle");
        } catch (JSONException ignored) {
        }

        List<AdBanner> banners = new ArrayList<>();
        // The list is all or nothing: if "banners" is missing or any single banner fails to parse,
        // the partly filled list is discarded.
        try {
            JSONArray bannersJa = extra.getJSONArray("banners");
            for (int i = 0; i < bannersJa.length(); i++)
                banners.add(AdBannerParser.parseAdBanner(bannersJa.getJSONObject(i)));
        } catch (JSONException ignored) {
            // Null, not an empty list, marks "no usable banners".
            banners = null;
        }

        return new Ad(id, eventIdDisplay, eventIdTap, title, subtitle, target, banners);
    }
}
