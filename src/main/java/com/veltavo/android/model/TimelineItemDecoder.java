/*
 * Decodes a timeline entry whose JSON may hold one of many content kinds (tweet, memory, scoring
 * play, video, sponsored post, news, prediction, Instagram media, track), each handled by its own
 * decoder, and wraps it with its event and time. Each content part is optional and becomes null
 * when absent or when its decoder throws JSONException. timelineItemFromMemory builds the same
 * type straight from a Memory without any JSON.
 */
package com.veltavo.android.model;

import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineItemDecoder {
    private static final String logTag = "TimelineItemDecoder";

    public static TimelineItem decode(JSONObject json, Event event) throws JSONException {
        long id = json.getLong("id");
        String type = json.getString("type");
        Tweet tweet = null;
        try {
            tweet = TweetDecoder.decode(json.getJSONObject("tweet"));
        } catch (JSONException e) {
        }
        Memory memory = null;
        try {
            memory = MemoryParser.parse(json.getJSONObject("memory"));
        } catch (JSONException e) {
        }
        ScoringPlay scoringPlay = null;
        try {
            scoringPlay = ScoringPlayParser.parseScoringPlay(json.getJSONObject("scoring_play"));
        } catch (JSONException e) {
        }
        Video video = null;
        try {
            video = VideoParser.parseVideo(json.getJSONObject("video"));
        } catch (JSONException e) {
        }
        // The parsed game is not used.
        try {
            // Only JSONException is caught, so a missing or malformed game object is skipped
            // without affecting the rest.
            GameParser.parse(json.getJSONObject("game"));
        } catch (JSONException e) {
        }
        Event itemEvent;
        try {
            itemEvent = EventDecoder.decode(json.getJSONObject("event"));
        } catch (JSONException e) {
            // A missing or undecodable nested event falls back to the event passed in by the
            // caller.
            itemEvent = event;
        }

        SponsoredPost sponsoredPost = null;
        try {
            sponsoredPost = SponsoredPostParser.parseSponsoredPost(json.getJSONObject("sponsored_post"));
        } catch (JSONException e) {
        }
        News news = null;
        try {
            news = NewsParser.parse(json.getJSONObject("news"));
        } catch (JSONException e) {
        }
        Prediction prediction = null;
        try {
            prediction = PredictionParser.parse(json.getJSONObject("prediction"));
        } catch (JSONException e) {
        }
        InstagramMedia instagramMedia = null;
        try {
            instagramMedia = InstagramMediaDecoder.decode(json.getJSONObject("instagram"));
        } catch (JSONException e) {
        }
        Track track = null;
        try {
            track = TrackDecoder.decode(json.getJSONObject("track"));
        } catch (JSONException e) {
        }
        Date datetime;
        try {
            // A missing datetime throws; an unparsable one is logged and replaced by the epoch.
            datetime = DateUtils.parseUtcDateTime(json.getString("datetime"));
        } catch (ParseException e) {
            Log.e(logTag, "Couldn't parse date: " + json.getString("datetime"));
            datetime = new Date(0);
        }
        // Only the content parts found are non-null; type is passed through as read and is not
        // compared with them.
        return new TimelineItem(id, type, tweet, memory, scoringPlay, datetime, itemEvent,
                video, sponsoredPost, news, prediction, instagramMedia, track);
    }

    /**
     * Wraps an existing Memory as a timeline item with id 0 and type memory, taking its time and
     * event from the memory and leaving every other content part null; a null memory gives null.
     */
    public static TimelineItem timelineItemFromMemory(Memory memory) {
        if (memory == null) {
            return null;
        } else {
            return new TimelineItem(0, "memory", null, memory, null, memory.getDatetime(),
                    memory.getEvent(), null, null, null, null, null, null);
        }
    }
}
