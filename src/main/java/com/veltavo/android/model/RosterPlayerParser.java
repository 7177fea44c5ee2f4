/*
 * Builds a RosterPlayer from JSON where every field is optional. Each read sits in its own try
 * block, so an absent or mistyped key only resets that field, and none of these reads lets an
 * exception out. Numbers default to 0, is_import to false and text to "", while bio and both image
 * URLs default to null.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RosterPlayerParser {

    public static RosterPlayer parse(JSONObject object) throws JSONException {
        // A missing id leaves 0, which callers cannot tell apart from a real id of 0.
        long id = 0;
        try {
            id = object.getLong("id");
        } catch (JSONException e) {}

        long statsId = 0;
        try {
            statsId = object.getLong("stats_id");
        } catch (JSONException e) {}

        long cflCentralId = 0;
        try {
            cflCentralId = object.getLong("cfl_central_id");
        } catch (JSONException e) {}

        String firstName = "";
        try {
            firstName = object.getString("first_name");
        } catch (JSONException e) {}

        String lastName = "";
        try {
            lastName = object.getString("last_name");
        } catch (JSONException e) {}

        String number = "";
        try {
            // number is read as a string, and a JSON null becomes "" just like an absent key.
            number = (object.isNull("number") ? "" :
                    object.getString("number"));
        } catch (JSONException e) {}

        String pos = "";
        try {
            pos = object.getString("position");
        } catch (JSONException e) {}

        String posFull = "";
        try {
            posFull = object.getString("position_full");
        } catch (JSONException e) {}

        long height = 0;
        try {
            height = object.getLong("height");
        } catch (JSONException e) {}

        long weight = 0;
        try {
            weight = object.getLong("weight");
        } catch (JSONException e) {}

        String birthCity = "";
        try {
            birthCity = object.getString("birth_city");
        } catch (JSONException e) {}

        String birthState = "";
        try {
            birthState = object.getString("birth_state_short");
        } catch (JSONException e) {}

        String birthDate = "";
        try {
            birthDate = object.getString("birth_date");
        } catch (JSONException e) {}

        boolean is_import = false;
        try {
            is_import = object.getBoolean("is_import");
        } catch (JSONException e) {}

        String school = "";
        try {
            school = object.getString("school");
        } catch (JSONException e) {}

        // bio and the two image URLs stay null for missing or JSON-null values, unlike the other
        // text fields, which fall back to "".
        String bio = null;
        try {
            bio = (object.isNull("bio") ? null :
                object.getString("bio"));
        } catch (JSONException e) {}

        String picUrl = null;
        try {
            picUrl = (object.isNull("image_url") ? null :
                    object.getString("image_url"));
        } catch (JSONException e) {}

        String picUrlCirc = null;
        try {
            picUrlCirc = (object.isNull("image_url_circ") ? null :
                    object.getString("image_url_circ"));
        } catch (JSONException e) {}

        // cflCentralId and statsId are passed near the end, after picUrl, not in the order they
        // were read. The constructor is positional, so keep this order matched to RosterPlayer.
        return new RosterPlayer(id, firstName, lastName, number,
                pos, posFull, height, weight,
                birthCity, birthState, birthDate,
                is_import, school, bio, picUrl, cflCentralId, statsId, picUrlCirc);
    }

}
