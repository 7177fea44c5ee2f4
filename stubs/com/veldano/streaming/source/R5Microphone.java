// Stand-in for the streaming SDK's microphone: holds its settings; it captures nothing.
package com.veldano.streaming.source;

public class R5Microphone {
	private int bitRate;

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}
}
