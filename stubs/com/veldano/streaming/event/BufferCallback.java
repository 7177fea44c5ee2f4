// Stand-in for the streaming SDK's encoded-buffer callback: an r5bl under its readable name.
package com.veldano.streaming.event;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public abstract class BufferCallback implements r5bl {
	public abstract void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

	@Override
	public void ob(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		onBuffer(buffer, info);
	}
}
