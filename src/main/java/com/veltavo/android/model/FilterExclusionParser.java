package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterExclusionParser {
    /**
     * "filter" is the value of another filter and "values" lists that filter's choices which rule
     * this choice out; both are required.
     */
    public static FilterExclusion parseFilterExclusion(JSONObject jsonObject) throws JSONException {
        JSONArray valuesJa = jsonObject.getJSONArray("values");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < valuesJa.length(); i++) {
            values.add(valuesJa.getString(i));
        }
        return new FilterExclusion(jsonObject.getString("filter"), values);
    }
}
