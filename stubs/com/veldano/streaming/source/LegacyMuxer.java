// Stand-in for the streaming SDK's recorder below API 18 (the app's minimum is 21, so R5Publisher never picks it): holds its settings, writes nothing.
package com.veldano.streaming.source;

import android.content.Context;

public class LegacyMuxer {
	public boolean hasVideo;
	public int frameRate;
	private int orientation;

	public LegacyMuxer(Context context, String fileName) {
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void writeVideo(byte[] data, boolean keyFrame) {
	}

	public void writeAudio(byte[] data) {
	}

	public void stop() {
	}
}
