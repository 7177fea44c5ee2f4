/*
 * Turns a user JSON object into an ACUser by reading a fixed set of profile keys and then a
 * dynamic list of extra labelled fields. Every string key is required and throws JSONException if
 * absent. Only the date of birth has a fallback. The "fields" array describes which other
 * top-level keys to copy into an ordered label-to-value map.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class ACUserParser {

    public static final String TAG = "ACUserParser";

    public static ACUser parseACUser(JSONObject jo) throws JSONException {
        long id = jo.getLong("id");
        String firstName = jo.getString("first_name");
        String lastName = jo.getString("last_name");
        String gender = jo.getString("gender");
        Date dateOfBirth;
        try {
            // The raw "dob" string goes through DateUtils.parseDate. A ParseException falls back
            // to the epoch (new Date(0)) rather than failing the whole user.
            dateOfBirth = DateUtils.parseDate(jo.getString("dob"));
        } catch (ParseException e) {
            // Reading "dob" again here cannot fail, because the same key was already read
            // successfully above.
            Log.e(TAG, "Couldn't parse date: " + jo.getString("dob"));
            dateOfBirth = new Date(0);
        }

        String dobFormarred = jo.getString("dob_formatted");
       String birthCountry = jo.getString("birth_country");
       String hometown = jo.getString("hometown");
       String overallAthleteDisciplines = jo.getString("overall_athlete_disciplines");
       String lang = jo.getString("lang");
       String fullBio = jo.getString("full_bio");
       String website = jo.getString("website");
       String twitter = jo.getString("twitter");
       String coach = jo.getString("coach");
       String club = jo.getString("club");
       String schoolName = jo.getString("school_name");
       String instagram = jo.getString("instagram");
       String provincialAffiliation = jo.getString("provincial_affiliation");
       String profilePhoto = jo.getString("profile_photo");
       String  proAffiliation = jo.getString("pro_affiliation");
       String customSpecialization = jo.getString("custom_specialization");


        // LinkedHashMap keeps entries in the order of the "fields" array, so the display order
        // follows the server's list.
        Map<String, String> fields = new LinkedHashMap<>();
        JSONArray fieldsJa = jo.getJSONArray("fields");

        // Each entry's "key" names a top-level property of this user and its "value" is the label
        // to store it under. For example, {"key":"coach","value":"Coach"} with "coach":"Smith"
        // yields "Coach" mapped to "Smith". Keys the user object lacks are skipped, and a repeated
        // label overwrites the earlier value.
        for (int i = 0; i < fieldsJa.length(); i++) {
            if(jo.has(fieldsJa.getJSONObject(i).getString("key"))){
                String key = fieldsJa.getJSONObject(i).getString("value");
                String value = jo.getString(fieldsJa.getJSONObject(i).getString("key"));
                fields.put(key, value);
            }
        }

        return new ACUser(id, firstName, lastName, gender, dateOfBirth, dobFormarred, birthCountry, hometown, overallAthleteDisciplines,
                lang, fullBio, website, twitter, coach, club, schoolName, instagram, provincialAffiliation, profilePhoto, proAffiliation, customSpecialization, fields);
    }
}
