package com.veltavo.android.sport;

import com.veltavo.android.model.ScoringPlay;

/**
 * Wraps a scoring play with flags that say whether a play comes before or after it in the
 * sequence.
 */
public class PlayItem {

	private ScoringPlay play;
	private boolean hasPrevious;
	private boolean hasNext;
	
	public PlayItem(ScoringPlay play, boolean hasPrevious, boolean hasNext) {
		
		this.play = play;
		this.hasPrevious = hasPrevious;
		this.hasNext = hasNext;
	}
	
	public ScoringPlay getPlay() {
		return play;
	}
	
	public boolean hasNext() {
		return hasNext;
	}

	public boolean hasPrevious() {
		return hasPrevious;
	}
	
}
