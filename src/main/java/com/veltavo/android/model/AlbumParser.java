/*
 * Builds an Album from JSON, including its optional owner user and artwork and its required track
 * list. Every track is handed the album's artwork picture, so tracks carry no image of their own.
 * Required keys throw JSONException, and an unparseable creation date becomes the epoch.
 */
package com.veltavo.android.model;

import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.veltavo.android.util.DateUtils;

public class AlbumParser {
    private static final String TAG = "AlbumParser";

    public static Album parseAlbum(JSONObject jo) throws JSONException {

        Long id = jo.getLong("id");

        Date createdDate;
        try {
            // "created" is read as a UTC date-time. A ParseException is logged, and the album
            // keeps the epoch as its date.
            createdDate = DateUtils.parseUtcDateTime(jo.getString("created"));
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + jo.getString("created"));
            createdDate = new Date(0);
        }

        Long teamId = jo.getLong("team_id");
        String title = jo.getString("title");
        boolean isMembersOnly = jo.getBoolean("is_members_only");
        boolean isProcessing = jo.getBoolean("is_processing");
        boolean isPublished = jo.getBoolean("is_published");


        User user = null;
        try {
            // A missing or malformed "user" leaves the album without an owner (null) instead of
            // failing.
            user = UserParser.parse(jo.getJSONObject("user"));
        } catch (JSONException ignored) {
        }

        Picture artwork = null;
        try {
            // Artwork is optional too. When it is null, every track below also gets a null
            // picture.
            artwork = PictureParser.parsePicture(jo.getJSONObject("artwork"));
        } catch (JSONException ignored) {
        }

        // "tracks" is required, and one bad track fails the whole album.
        JSONArray tracksJa = jo.getJSONArray("tracks");
        List<AlbumTrack> albumTracks = new ArrayList<>();

        for (int i = 0; i < tracksJa.length(); i++) {
            AlbumTrack track = AlbumTrackParser.parseAlbumTrack(tracksJa.getJSONObject(i));
            // Each track shares the same Picture instance as the album.
            track.setPicture(artwork);
            albumTracks.add(track);
        }


        boolean isExplicit = jo.getBoolean("is_explicit");

        // "is_explicit" is read after the tracks, so a missing flag still fails the album even
        // when all the tracks parsed.
        return new Album(id, createdDate, teamId, title, isMembersOnly, isProcessing, isPublished, user, artwork, albumTracks, isExplicit);
    }
}
