/*
 * Builds Entities from a JSON object's "urls" and "media" arrays, parsing each element with
 * UrlFactory or MediaFactory. Each array is handled on its own, so a missing one leaves only that
 * list null.
 */
package com.veltavo.android.model.twitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EntitiesParser {
    public static Entities parseEntities(JSONObject source) throws JSONException {
        JSONArray urlsArray;
        List<Url> urls;
        try {
            urlsArray = source.getJSONArray("urls");
            urls = new ArrayList<>();
            for (int i = 0; i < urlsArray.length(); ++i) {
                urls.add(UrlFactory.parseUrl(urlsArray.getJSONObject(i)));
            }
        }
        catch (JSONException ex) {
            // Any JSONException here, whether from a missing array or from one bad element,
            // discards the whole list. A single malformed URL entry therefore yields null rather
            // than a partial list.
            urls = null;
        }

        JSONArray mediaArray;
        List<Media> medias;
        try {
            mediaArray = source.getJSONArray("media");
            medias = new ArrayList<>();
            for (int i = 0; i < mediaArray.length(); ++i) {
                medias.add(MediaFactory.parseMedia(mediaArray.getJSONObject(i)));
            }
        }
        catch (JSONException ex) {
            // The same rule applies to media: a missing array or any bad element gives null.
            medias = null;
        }

        return new Entities(urls, medias);
    }
}
