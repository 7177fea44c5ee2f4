/*
 * Pairs a game day's game with its list of events; both are kept exactly as given, with no copying
 * or checks, and are only read afterwards.
 */
package com.veltavo.android.model;

import java.util.List;

/**
 * The stadium events of one game day; game may be null.
 */
public class GameDayEvents {
    private Game game;
    private List<GameEvent> events;

    public GameDayEvents(Game game, List<GameEvent> events) {
        this.game = game;
        this.events = events;
    }

    public List<GameEvent> getEvents() {
        return events;
    }

    public Game getGame() {
        return game;
    }
}
