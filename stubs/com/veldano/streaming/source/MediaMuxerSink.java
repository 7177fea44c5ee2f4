// Stand-in for the streaming SDK's MP4 recorder: writes the encoded tracks through MediaMuxer to a file in the app's files directory.
package com.veldano.streaming.source;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaMuxerSink {
	private final MediaMuxer muxer;
	private final int expectedTracks;
	private int tracks = 0;
	private int videoTrack = -1;
	private int audioTrack = -1;

	public MediaMuxerSink(Context context, String fileName, boolean hasAudio, boolean hasVideo) {
		try {
			muxer = new MediaMuxer(new File(context.getFilesDir(), fileName).getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		expectedTracks = (hasAudio ? 1 : 0) + (hasVideo ? 1 : 0);
	}

	public synchronized void addVideoTrack(MediaFormat format, int orientation) {
		muxer.setOrientationHint(orientation);
		videoTrack = addTrack(format);
	}

	public synchronized void addAudioTrack(MediaFormat format) {
		audioTrack = addTrack(format);
	}

	public synchronized void writeVideo(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		write(videoTrack, buffer, info);
	}

	public synchronized void writeAudio(ByteBuffer buffer, MediaCodec.BufferInfo info) {
		write(audioTrack, buffer, info);
	}

	public synchronized void stop() {
		if (tracks == expectedTracks) muxer.stop();
		muxer.release();
	}

	private int addTrack(MediaFormat format) {
		int track = muxer.addTrack(format);
		if (++tracks == expectedTracks) muxer.start();
		return track;
	}

	private void write(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
		// samples before the muxer starts, and codec config buffers, are not written
		if (tracks == expectedTracks && track >= 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
			muxer.writeSampleData(track, buffer, info);
		}
	}
}
