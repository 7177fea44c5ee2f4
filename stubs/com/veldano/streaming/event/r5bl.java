// Stand-in for the streaming SDK's encoded-buffer listener (its minified name).
package com.veldano.streaming.event;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface r5bl {
	void ob(ByteBuffer buffer, MediaCodec.BufferInfo info);
}
