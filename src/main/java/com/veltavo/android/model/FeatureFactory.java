package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureFactory {
    /**
     * Reads the names in the "features" array: the features enabled for a user, which
     * hasCategory checks (e.g. "gallery", "videos").
     */
    public static List<String> parseFeatures(JSONObject source) throws JSONException {
        JSONArray featuresArray = source.getJSONArray("features");
        List<String> features = new ArrayList<>();
        for (int i = 0; i < featuresArray.length(); i++) {
            features.add(featuresArray.getString(i));
        }
        return features;
    }
}
