/*
 * Builds a FilterChoice from one JSON object. The label, value and default flag are required, so a
 * missing key throws to the caller. The exclusions array is optional, and each of its entries is
 * passed in order to FilterExclusionParser.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterChoiceParser {
    
    public static FilterChoice parseFilterChoice(JSONObject jsonObject) throws JSONException {
        String label = jsonObject.getString("label");
        String value = jsonObject.getString("value");
        boolean isDefault = jsonObject.getBoolean("default");
        JSONArray jsonExclusions;
        List<FilterExclusion> exclusions = new ArrayList<FilterExclusion>();
        // A missing or non-array "exclusions" value makes getJSONArray throw, and the catch turns
        // that into an empty list so the choice still parses. An entry that is not an object still
        // throws out of the loop below.
        try {
            jsonExclusions = jsonObject.getJSONArray("exclusions");
        } catch (JSONException e) {
            exclusions = new ArrayList<FilterExclusion>();
            jsonExclusions = null;
        }
        if (jsonExclusions != null) {
            for (int i = 0; i < jsonExclusions.length(); i++) {
                FilterExclusion filterExclusion = FilterExclusionParser.parseFilterExclusion(jsonExclusions.getJSONObject(i));
                exclusions.add(filterExclusion);
            }
        }
        return new FilterChoice(label, value, isDefault, exclusions);
    }
    
}
