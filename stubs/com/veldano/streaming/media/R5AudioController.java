// Stand-in for the streaming SDK's audio controller: no microphone or AAC encoder, so it records nothing; its ADTS header is real.
package com.veldano.streaming.media;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.event.r5bl;
import com.veldano.streaming.event.r5fl;

import java.util.Arrays;

public class R5AudioController implements IDataSource {
	public int sampleRate = 44100;
	public r5bl mdo;
	public r5fl cfo;
	private SDPTrack sdpTrack;

	/** The encoder is ready at once; no audio frames follow. */
	public void StartRecording(R5Stream stream, IDataSink sink) {
		sink.audioCodecReady();
	}

	public void StopController() {
	}

	/** The 7-byte ADTS header of an AAC LC mono frame of the given size. */
	public byte[] adtsHeader(int size) {
		int length = size + 7;
		int rate = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sampleRate);
		return new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | rate << 2), (byte) (0x40 | length >> 11),
				(byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC};
	}

	@Override
	public SDPTrack getSDPTrack() {
		return sdpTrack;
	}

	@Override
	public void setSDPTrack(SDPTrack track) {
		sdpTrack = track;
	}

	@Override
	public String getName() {
		return "AAC Encoder";
	}
}
