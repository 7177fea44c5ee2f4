/*
 * Reads a filter's label, value and list of choices. A failure in any choice fails the whole
 * filter.
 */
package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterParser {
    public static Filter parseFilter(JSONObject jo) throws JSONException {
        String label = jo.getString("label");
        String value = jo.getString("value");
        // The choices keep the order of the "choices" array, and an empty array gives an empty
        // list.
        List<FilterChoice> choices = new ArrayList<>();
        JSONArray choicesJa = jo.getJSONArray("choices");
        for (int i = 0; i < choicesJa.length(); i++) {
            FilterChoice choice = FilterChoiceParser.parseFilterChoice(choicesJa.getJSONObject(i));
            choices.add(choice);
        }
        return new Filter(label, value, choices);
    }
}
