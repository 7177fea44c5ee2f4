/*
 * Maps a venue JSON object field by field onto a MeetVenue. Every key is required, so any missing
 * one makes parseMeetVenue throw JSONException. MeetDecoder catches that and stores a null venue,
 * so one absent venue field drops the whole venue from the meet.
 */
package com.veltavo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetVenueParser {

    public static MeetVenue parseMeetVenue(JSONObject object) throws JSONException {
        long id = object.getLong("id");
        String name = object.getString("name");
        String city = object.getString("city");
        String province = object.getString("province");
        String country = object.getString("country");
        String suitable = object.getString("suitable");
        String notes = object.getString("notes");
        // Measurements such as track bank, distance and capacity are read as strings, not numbers,
        // and passed through unchanged.
        String trackBank = object.getString("track_bank");
        String trackDistance = object.getString("track_distance");
        String tieDown = object.getString("tie_down");
        String surface = object.getString("surface");
        String curbing = object.getString("curbing");
        String waterpit = object.getString("waterpit");
        String capacity = object.getString("capacity");
        String capacityStanding = object.getString("capacity_standing");
        String warmupTrack = object.getString("warmup_track");
        // The "throws" key is stored in throwsArea because throws is a Java keyword and cannot be
        // used as a variable name.
        String throwsArea = object.getString("throws");
        String campus = object.getString("campus");
        String campusName = object.getString("campus_name");
        String unsuitableTrack = object.getString("unsuitable_track");
        String unsuitableField = object.getString("unsuitable_field");
        String unsuitableJump = object.getString("unsuitable_jump");
        String oversizedTrack = object.getString("oversized_track");
        // category_id and the two pit counts are the only numeric reads; a non-numeric value in
        // any of them throws.
        long categoryId = object.getLong("category_id");
        String changingFac = object.getString("changing_fac");
        int horJumpPits = object.getInt("hor_jump_pits");
        int verJumpPits = object.getInt("ver_jump_pits");
        String altitude = object.getString("altitude");
        String elevationDrop = object.getString("elevation_drop");
        String startFinishSep = object.getString("start_finish_sep");
        String courseCertNum = object.getString("course_cert_num");

        // The constructor takes 31 positional arguments, mostly Strings, so swapping any two still
        // compiles; keep this list in step with MeetVenue.
        return new MeetVenue(id, name, city, province, country, suitable, notes, trackBank,
                trackDistance, tieDown, surface, curbing, waterpit, capacity, capacityStanding,
                warmupTrack, throwsArea, campus, campusName, unsuitableTrack, unsuitableField,
                unsuitableJump, oversizedTrack, categoryId, changingFac, horJumpPits, verJumpPits,
                altitude, elevationDrop, startFinishSep, courseCertNum);
    }

}
