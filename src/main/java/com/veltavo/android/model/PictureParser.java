/*
 * Parses a picture into its id and the list of image sizes, kept in array order. Any size that
 * fails to parse fails the whole picture.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureParser {
    public static Picture parsePicture(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        JSONArray sizesJa = jo.getJSONArray("sizes");
        List<Image> imageSizes = new ArrayList<>();
        for (int j = 0; j < sizesJa.length(); j++) {
            // Each size entry is passed to ImageParser.parse, and its JSONException propagates out
            // of this loop.
            Image image = ImageParser.parse(sizesJa.getJSONObject(j));
            imageSizes.add(image);
        }
        return new Picture(id, imageSizes);
    }
}
