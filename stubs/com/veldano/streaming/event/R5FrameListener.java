// Stand-in for the streaming SDK's listener of raw video frames.
package com.veldano.streaming.event;

import com.veldano.streaming.R5StreamFormat;

public interface R5FrameListener {
	void onFrameReceived(byte[] frame, R5StreamFormat format, int width, int height);
}
