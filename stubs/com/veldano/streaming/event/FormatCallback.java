// Stand-in for the streaming SDK's encoder-format callback: an r5fl under its readable name.
package com.veldano.streaming.event;

import android.media.MediaFormat;

public abstract class FormatCallback implements r5fl {
	public abstract void onFormat(MediaFormat format);

	@Override
	public void omf(MediaFormat format) {
		onFormat(format);
	}
}
