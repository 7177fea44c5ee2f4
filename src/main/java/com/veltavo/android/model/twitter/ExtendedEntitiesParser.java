/*
 * Builds ExtendedEntities from one media JSON object. The seven string keys are required, and a
 * missing one throws JSONException, but "video_info" is optional.
 */
package com.veltavo.android.model.twitter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedEntitiesParser {
    public static ExtendedEntities parseExtendedEntities(JSONObject source) throws JSONException {
        String displayUrl, expandedUrl, id, mediaUrl, mediaUrlHttps, type, url;
        VideoInfo videoInfo;

        displayUrl = source.getString("display_url");
        expandedUrl = source.getString("expanded_url");
        id = source.getString("id");
        mediaUrl = source.getString("media_url");
        mediaUrlHttps = source.getString("media_url_https");
        type = source.getString("type");
        url = source.getString("url");

        try {
            // Catches both a missing "video_info" and any JSONException thrown while parsing it,
            // so either case leaves videoInfo null instead of failing the whole entry.
            videoInfo = VideoInfoFactory.parseVideoInfo(source.getJSONObject("video_info"));
        } catch (JSONException ex) {
            // It's ok.
            videoInfo = null;
        }

        return new ExtendedEntities(displayUrl, expandedUrl, id, mediaUrl, mediaUrlHttps, type, url, videoInfo);
    }
}
