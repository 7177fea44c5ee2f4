package com.veltavo.android.sport;

import com.veltavo.android.model.ScoringPlay;

/**
 * Wraps a scoring play with flags that say whether its row is a quarter header or an empty row.
 */
public class PlayItem {

	private ScoringPlay play;
	private boolean header;
	private boolean empty;
	
	public PlayItem(ScoringPlay play, boolean header, boolean empty) {
		
		this.play = play;
		this.header = header;
		this.empty = empty;
	}
	
	public ScoringPlay getPlay() {
		return play;
	}
	
	public boolean isEmpty() {
		return empty;
	}

	public boolean isHeader() {
		return header;
	}
	
}
