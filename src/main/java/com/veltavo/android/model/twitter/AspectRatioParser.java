/*
 * Reads a JSON array as width at index 0 and height at index 1 and wraps them in an AspectRatio.
 * Fewer than two elements, or an element that isn't numeric, throws JSONException.
 */
package com.veltavo.android.model.twitter;

import org.json.JSONArray;
import org.json.JSONException;

public class AspectRatioParser {
    public static AspectRatio parseAspectRatio(JSONArray source) throws JSONException {
        int width, height;

        width = source.getInt(0);
        height = source.getInt(1);

        return new AspectRatio(width, height);
    }
}
