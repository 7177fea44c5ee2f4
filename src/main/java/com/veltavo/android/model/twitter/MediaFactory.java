/*
 * Turns a Twitter media entity into a Media, using UrlFactory for its link and building one Image
 * for each known size.
 */
package com.veltavo.android.model.twitter;

import com.veltavo.android.model.Image;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaFactory {
    /**
     * Reads a Twitter media entity. Its link is read as a URL entity. Each size listed under
     * "sizes" becomes an Image at media_url_https + ":" + size name; a size not listed stays null.
     */
    public static Media parseMedia(JSONObject source) throws JSONException {
        String mediaUrl = source.getString("media_url_https");
        JSONObject sizes = source.getJSONObject("sizes");
        // The same JSON object is also read as a URL entity, so it must carry url, expanded_url,
        // display_url and indices, or a JSONException is thrown.
        return new Media(UrlFactory.parseUrl(source), mediaUrl, source.getString("type"),
                parseSize(sizes, mediaUrl, "thumb"), parseSize(sizes, mediaUrl, "small"),
                parseSize(sizes, mediaUrl, "medium"), parseSize(sizes, mediaUrl, "large"));
    }

    private static Image parseSize(JSONObject sizes, String mediaUrl, String name) throws JSONException {
        JSONObject size = sizes.optJSONObject(name);
        if (size == null) {
            return null;
        }
        // Within a listed size only w and h are required; for the size "small", the image address
        // is media_url_https followed by ":small".
        return new Image(null, mediaUrl + ":" + name, size.getInt("w"), size.getInt("h"));
    }
}
