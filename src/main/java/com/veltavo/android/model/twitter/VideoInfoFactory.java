/*
 * Turns a Twitter video_info object into a VideoInfo with one aspect ratio, its duration and all
 * its variants in the JSON's order.
 */
package com.veltavo.android.model.twitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfoFactory {
    /**
     * Reads a Twitter video_info: "aspect_ratio" as [width, height], "duration_millis" (absent for
     * GIFs, then 0) and "variants", each with content_type, url and, for MP4s only, bitrate.
     */
    public static VideoInfo parseVideoInfo(JSONObject source) throws JSONException {
        List<AspectRatio> aspectRatios = new ArrayList<>();
        // The list always holds exactly one ratio, read by AspectRatioParser.
        aspectRatios.add(AspectRatioParser.parseAspectRatio(source.getJSONArray("aspect_ratio")));

        JSONArray variantsArray = source.getJSONArray("variants");
        List<Variant> variants = new ArrayList<>();
        for (int i = 0; i < variantsArray.length(); ++i) {
            JSONObject variant = variantsArray.getJSONObject(i);
            // optInt gives 0 when bitrate is absent, so non-MP4 variants end up with a bitrate of
            // 0; content_type and url are required.
            variants.add(new Variant(variant.optInt("bitrate"), variant.getString("content_type"),
                    variant.getString("url")));
        }

        return new VideoInfo(aspectRatios, source.optLong("duration_millis"), variants);
    }
}
