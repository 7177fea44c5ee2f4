/*
 * Decodes an event whose JSON may carry several kinds of payload (game, special event, meet,
 * festival event, appearance, concert), each decoded by its own parser. Every payload, the
 * carousel picture and the two flags are optional: a missing or malformed one becomes null or
 * false, while id, type and the datetime string are required.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDecoder {
    private static final String logTag = "EventDecoder";

    public static Event decode(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String type = json.getString("type");
        Game game = null;
        try {
            // Catching JSONException around both the lookup and the parser means a failure inside
            // a nested decoder is silenced just like an absent key.
            game = GameParser.parse(json.getJSONObject("game"));
        } catch (JSONException e) {
        }
        SpecialEvent specialEvent = null;
        try {
            specialEvent = SpecialEventParser.parseSpecialEvent(json.getJSONObject("special_event"));
        } catch (JSONException e) {
        }
        Meet meet = null;
        try {
            meet = MeetDecoder.decode(json.getJSONObject("meet"));
        } catch (JSONException e) {
        }
        FestivalEvent festivalEvent = null;
        try {
            festivalEvent = FestivalEventDecoder.decode(json.getJSONObject("festival_event"));
        } catch (JSONException e) {
        }
        Date datetime;
        try {
            // A missing datetime throws out of decode; an unparsable one is logged and becomes the
            // epoch.
            datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + json.getString("datetime"));
            datetime = new Date(0);
        }
        boolean hasPredict = false;
        try {
          hasPredict = json.getBoolean("has_predict_and_win");
        } catch (JSONException e) {
        }
        Picture carouselPicture = null;
        try {
            carouselPicture = PictureParser.parsePicture(json.getJSONObject("carousel_picture"));
        } catch (JSONException e) {
        }
        Appearance appearance = null;
        try {
            appearance = AppearanceParser.parse(json.getJSONObject("appearance"));
        } catch (JSONException e) {
        }
        Concert concert = null;
        try {
            concert = ConcertDecoder.decode(json.getJSONObject("concert"));
        } catch (JSONException e) {
        }
        boolean hasFavorited = false;
        try {
            hasFavorited = json.getBoolean("has_favorited");
        } catch (JSONException e) {
        }
        // Payloads are passed by position and festivalEvent is decoded fourth but passed eleventh,
        // so keep this order matched to the Event constructor.
        return new Event(id, type, game, specialEvent, meet, datetime, hasPredict,
                carouselPicture, appearance, concert, festivalEvent, hasFavorited);
    }
}
