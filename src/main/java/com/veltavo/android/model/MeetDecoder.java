/*
 * Decodes a meet JSON object into a Meet, including its nested venue and its contact list, which
 * go to MeetVenueParser and MeetContactDecoder. Most scalar fields are required, and a missing one
 * throws JSONException to the caller. The sanctioned flags, several URLs and roster_id are
 * optional with false or "" defaults, and the venue is optional. Start and end fall back to the
 * epoch when their text does not parse.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetDecoder {

    private static final String TAG = EventDecoder.class.getSimpleName();

    public static Meet decode(JSONObject object) throws JSONException {
        long id = object.getLong("id");
        String name = object.getString("name");
        String year = object.getString("year");
        String results = object.getString("results");
        String website = object.getString("website");

        // Each optional field gets its own try block, so one absent key only resets that field to
        // its default instead of aborting the rest of the decode.
        boolean sanctioned = false;
        try {
            sanctioned = object.getBoolean("sanctioned");
        } catch (JSONException e) {}

        boolean ipc_sanctioned = false;
        try {
            ipc_sanctioned = object.getBoolean("ipc_sanctioned");
        } catch (JSONException e) {}

        String notes = object.getString("notes");
        String logo = object.getString("logo");
        String genral_info = object.getString("general_info");
        // show_rankings and show_calendar have no fallback: an absent key makes decode throw.
        boolean show_rankings = object.getBoolean("show_rankings");
        boolean show_calendar = object.getBoolean("show_calendar");
        String meet_type = object.getString("meet_type");
        String registration_url = object.getString("registration_url");
        String videos_url = "";
        try {
            videos_url = object.getString("videos_url");
        } catch (JSONException e) {}
        String tickets_info_url = "";
        try {
            tickets_info_url = object.getString("tickets_info_url");
        } catch (JSONException e) {}
        String schedule_url = "";
        try {
            schedule_url = object.getString("schedule_url");
        } catch (JSONException e) {}
        boolean is_stream_live = object.getBoolean("is_stream_live");
        boolean is_livestream_meet = object.getBoolean("is_livestream_meet");
        String stream_url_m3u8 = "";
        try {
            // Unlike the neighbouring URLs, a JSON null here is mapped to "" by isNull before
            // getString is reached.
            stream_url_m3u8 = (object.isNull("stream_url_m3u8") ? "" :
                    object.getString("stream_url_m3u8"));
        } catch(JSONException e) {}

        String stream_url_embed = "";
        try {
            stream_url_embed = object.getString("stream_url_embed");
        } catch (JSONException e) {}

        String roster_id = "";
        try {
            roster_id = object.getString("roster_id");
        } catch (JSONException e) {}

        Date start = null;
        try {
            // Meets use DateUtils.parseDateTime, not the parseUtcDateTime the other decoders here
            // call. Only a ParseException falls back; an absent "start" throws JSONException.
            start = DateUtils.parseDateTime(object.getString("start"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("start"));
            // OK, just make date as early as possible
            start = new Date(0);
        }

        Date end = null;
        try {
            end = DateUtils.parseDateTime(object.getString("end"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + object.getString("end"));
            // OK, just make date as early as possible
            end = new Date(0);
        }

        MeetVenue venue = null;
        try {
            // Any JSONException leaves venue null rather than failing the meet. That includes a
            // missing "venue" key and any field MeetVenueParser requires.
            venue = MeetVenueParser.parseMeetVenue(object.getJSONObject("venue"));
        } catch (JSONException e) {}

        JSONArray meet_contacts = object.getJSONArray("meet_contacts");
        List<MeetContact> contacts = new ArrayList<MeetContact>();
        // Contacts are required and decoded in array order. A single contact that fails to decode
        // throws out of the whole decode, and an empty array gives an empty list.
        for (int i = 0; i < meet_contacts.length(); ++i) {
            contacts.add(MeetContactDecoder.decode(meet_contacts.getJSONObject(i)));
        }

        boolean has_detailed_schedule = object.getBoolean("has_detailed_schedule");

        return new Meet(id, name, year, venue, start, end, results, website, sanctioned, ipc_sanctioned, notes,
                logo, genral_info, show_rankings, show_calendar, meet_type,
                registration_url, videos_url, tickets_info_url, schedule_url, is_stream_live,
                is_livestream_meet, stream_url_m3u8, stream_url_embed, contacts, roster_id,
                has_detailed_schedule);
    }
}
