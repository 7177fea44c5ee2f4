/*
 * Keeps Score objects in memory, keyed by game id, in one lazily created shared instance. Nothing
 * is saved to storage.
 */
package com.veltavo.android.cache;

import com.veltavo.android.model.Score;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for storing game scores.  Stores individually
 * by {@code gameId}.
 */
public class GameScoreCache {
	private Map<Long,Score> scores;
	private static GameScoreCache instance;
	
	private GameScoreCache() {
		scores = new HashMap<Long,Score>();
	}
	
	public synchronized static GameScoreCache getInstance() {
		if (instance == null) {
			instance = new GameScoreCache();
		}
		return instance;
	}
	
	public boolean isScoreCached(long gameId) {
		return scores.containsKey(gameId);
	}
	
	/**
	 * Returns null both when no score is stored and when null was stored; isScoreCached tells the
	 * two apart.
	 */
	public Score getScore(long gameId) {
		return scores.get(gameId);
	}
	
	public void putScore(Long gameId, Score s) {
		scores.put(gameId, s);
	}
}
