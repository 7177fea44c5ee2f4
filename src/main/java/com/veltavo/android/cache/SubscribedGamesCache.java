/*
 * Holds SubscribedGame objects in one shared in-memory map keyed by the id of each entry's game.
 * Every read and write synchronizes on that instance.
 */
package com.veltavo.android.cache;

import com.veltavo.android.model.SubscribedGame;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SubscribedGamesCache implements Iterable<SubscribedGame> {
	private final static String TAG = SubscribedGamesCache.class.getSimpleName();
	private Map<Long,SubscribedGame> subscribedGames;
	private static SubscribedGamesCache instance;
	
	private SubscribedGamesCache() {
		subscribedGames = new HashMap<Long,SubscribedGame>();
	}
	
	public synchronized static SubscribedGamesCache getInstance() {
		if (instance == null) {
			instance = new SubscribedGamesCache();
		}
		return instance;
	}
	
	public synchronized SubscribedGame getSubscribedGame(long id) {
		return subscribedGames.get(id);
	}

	@Override
	public synchronized Iterator<SubscribedGame> iterator() {
		// Values come in HashMap order, not in the order they were put.
		return subscribedGames.values().iterator();
	}
	
	public synchronized void put(SubscribedGame sg) {
		// A second entry for the same game id replaces the first. Both sg and its game must be
		// non-null.
		subscribedGames.put(sg.getGame().getId(), sg);
	}
	
	/**
	 * Like put, this is synchronized with the other locked methods.
	 */
	public synchronized void putSubscribedGames(List<SubscribedGame> list) {
		// The whole list goes in under one lock. Later entries for the same game replace earlier
		// ones.
		for (SubscribedGame sg : list) {
			subscribedGames.put(sg.getGame().getId(), sg);
		}
	}
}
