/*
 * Builds a Country from three required fields, id, name and name_short; any missing one throws
 * JSONException to the caller.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CountryDecoder {
    public static Country decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String name = json.getString("name");
        String nameShort = json.getString("name_short");
        return new Country(id, name, nameShort);
    }
}
