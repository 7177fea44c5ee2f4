// Stand-in for the streaming SDK's encoder-format listener (its minified name).
package com.veldano.streaming.event;

import android.media.MediaFormat;

public interface r5fl {
	void omf(MediaFormat format);
}
