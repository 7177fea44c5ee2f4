package com.veltavo.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDayEventsParser {

    /**
     * Bundles an optional game with the list of events for that day. The game becomes null if it
     * is absent or bad, but the "events" array and each event in it are required.
     */
    public static GameDayEvents parseGameDayEvents(JSONObject jo) throws JSONException {
        Game game = null;
        try {
            game = GameParser.parse(jo.getJSONObject("game"));
        } catch (JSONException ignored) {
        }

        JSONArray eventsJa = jo.getJSONArray("events");
        List<GameEvent> events = new ArrayList<>();

        // The events keep their array order, and one failing event throws out of the whole parse.
        for (int i = 0; i < eventsJa.length(); i++) {
            events.add(GameEventParser.parseGameEvent(eventsJa.getJSONObject(i)));
        }

        return new GameDayEvents(game, events);
    }
}
