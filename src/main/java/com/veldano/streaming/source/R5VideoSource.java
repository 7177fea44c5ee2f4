/*
 * Takes raw YV12 camera frames, converts them to the color layout the chosen H.264 MediaCodec
 * encoder accepts, encodes them, and hands the encoded output to an IDataSink as packet groups.
 * prepareFrame converts a frame into the caller's array, or fills it with black when muted, and
 * keeps an NV21 copy while a frame listener is set. encode throttles the frame rate, forces
 * presentation times to increase, drains pending output, rebuilds the codec when a reset is
 * pending, queues the new input and then passes it on to an optional sub-source. drain pulls SPS
 * and PPS from codec config output into the SDP track, watches the measured bitrate, and splits
 * NAL units over 2000 bytes into FU-A fragments. configureEncoder must run before encode, because
 * encode and drain both use the codec it creates.
 */
package com.veldano.streaming.source;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;

import com.veldano.streaming.R5StreamFormat;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.event.R5FrameListener;
import com.veldano.streaming.event.r5bl;
import com.veldano.streaming.event.r5fl;
import com.veldano.streaming.media.IDataSink;
import com.veldano.streaming.media.IDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class R5VideoSource implements IDataSource {
	private static String TAG = "R5VideoSource";

	/**
	 * Same value as the split threshold in drain, which uses the literal 2000, so changing this
	 * constant alone does not change fragmenting.
	 */
	public static final int max_packet_size = 2000;

	private MediaFormat mediaFormat;
	private int outputBufferIndex;
	/**
	 * Parameter sets cut from codec config output with their start codes removed, then
	 * Base64-joined into the SDP sprop-parameter-sets value.
	 */
	private byte[] sps;
	private byte[] pps;
	private R5FrameListener frameListener;
	/**
	 * Presentation time in microseconds of the last packet group written to the client.
	 */
	private long lastEncodeTimeUs;
	/**
	 * Second encoder built by InitSubSource at its own bitrate; it gets no frames of its own, only
	 * the input the parent passes on at the end of encode.
	 */
	private R5VideoSource subSource;
	/**
	 * NV21 copy filled by prepareFrame only while a frame listener is set; encode turns it into
	 * RGB for that listener.
	 */
	private byte[] nv21Frame;
	private byte[] rgbFrame;
	public byte[] lastFrame;
	protected int frameType = 0;
	/**
	 * Color format picked in configureEncoder; prepareFrame does nothing while it is still 0.
	 */
	protected int codecFrameType = 0;
	protected int frameSize = 0;
	protected MediaCodec mediaCodec = null;
	protected IDataSink client = null;
	protected int width = 320;
	protected int height = 240;
	private volatile SDPTrack sdpTrack = null;
	protected int framerate = 30;
	protected int keyFramerate = 2;
	protected int bitrate = 256;
	/**
	 * Set by close and never cleared, so every later encode returns before draining or queueing.
	 */
	private boolean stopping = false;
	/**
	 * Set by setBitrate and by drain; the next encode rebuilds the codec from mediaFormat and
	 * clears it.
	 */
	private boolean resetRequested = false;
	protected boolean videoCodecReady = false;
	protected boolean muted = false;
	/**
	 * Cleared by the first key frame written; until then drain asks for a key frame after about 10
	 * outputs instead of keyFramerate * framerate.
	 */
	protected boolean waitingForKeyframe = true;
	private int orientation = 0;
	/**
	 * Starts true on a sub-source and is cleared by the parent's encode once it gets past its own
	 * network check; while it is true and the codec is ready, the sub-source's encode returns
	 * before queueing.
	 */
	private boolean subSourceBusy = false;
	/**
	 * Serves as a call counter for the first 31 encode calls, then holds the scheduled time in
	 * milliseconds of the next accepted frame.
	 */
	private double nextFrameTimeMs = 0.0;
	/**
	 * When true, encode skips its frame-rate throttle; sub-sources set it so they take every frame
	 * the parent forwards.
	 */
	protected boolean customFrameHandled = false;
	/**
	 * Starts at -750000 so any first pts at or above -743333 (such as 0) is kept unchanged.
	 */
	private long lastPresentationUs = -750000L;
	/**
	 * Counts written outputs since the last IDR slice or key frame request.
	 */
	int keyframeCounter = 0;
	r5fl formatListener = null;
	r5bl bufferListener = null;
	/**
	 * Once true, drain stops measuring the bitrate, so the Kbps correction happens at most once.
	 */
	private boolean bitrateOverflow = false;
	/**
	 * Running average updated in drain with 5% weight on each new sample.
	 */
	private double measuredBitrate = 0.0;
	private double bitrateWindowStartMs = 0.0;
	private long bytesInWindow = 0L;

	/**
	 * Gives the same result as YV12toYUV420Planar, which it calls.
	 */
	public static byte[] SwapYV12toI420(byte[] yv12bytes, byte[] i420bytes, int width, int height) {
		return YV12toYUV420Planar(yv12bytes, i420bytes, width, height);
	}

	/*
	* U and V plane are swapped 
	*/
	public static byte[] YV12ToSemiPlanar(byte[] yv12bytes, byte[] yuv420sp, int width, int height) {
		// Copies luma unchanged, then interleaves chroma with the byte from the plane at ySize +
		// chromaSize first. Because YV12 stores V before U, this writes U then V. The output must
		// hold width * height * 3 / 2 bytes.
		int i, j;

		final int ySize = width * height;
		final int chromaSize = ySize / 4;
		System.arraycopy(yv12bytes, 0, yuv420sp, 0, ySize);

		// An exact-size input means tightly packed chroma planes; any other length is read as
		// chroma rows padded to 16 bytes. For 320x240, ySize is 76800, chromaSize 19200, and the
		// packed length 115200.
		if(yv12bytes.length == ySize + 2 * chromaSize) {
			/* convert V, U planes into interleaved data, in addition swap U and V planes */
			for (i = 0; i < chromaSize; i++) {
				yuv420sp[ySize + 2*i] = yv12bytes[ySize + chromaSize + i];
				yuv420sp[ySize + 2*i + 1] = yv12bytes[ySize + i];
			}
		} else {
			/* perform the same operations assuming chroma rows aligned to 16 bytes */
			final int stride = 16;
			// Example: width 200 gives a half width of 100, and 100 % 16 = 4, so padding is 12;
			// width 320 gives 160 % 16 = 0 and no padding.
			final int padding = (width / 2) % stride == 0 ? 0 : stride - (width / 2) % stride;
			final int secondPlaneOffset = chromaSize + padding * (height / 2);
			int p1 = 0;
			int pos = ySize;
			for (i = 0; i < height / 2; i++) {
				for (j = 0; j < width / 2; j++) {
					// p1 walks both source planes at the same offset, moving one byte per column
					// plus the padding at each row end, while pos moves two bytes per column in
					// the output.
					yuv420sp[pos] = yv12bytes[ySize + secondPlaneOffset + p1];
					pos++;
					yuv420sp[pos] = yv12bytes[ySize + p1];
					pos++;
					p1++;
				}
				p1 += padding;
			}
		}
		return yuv420sp;
	}

	/**
	 * Same two-path layout logic as YV12ToSemiPlanar, but it writes the plane at ySize first.
	 * Since that plane is V in YV12, the chroma comes out V then U, which is the NV21 order.
	 */
	public static byte[] YV12toNV21(byte[] yv12bytes, byte[] nv21bytes, int width, int height) {
		int i;
		final int ySize = width * height;
		final int chromaSize = ySize / 4;
		System.arraycopy(yv12bytes, 0, nv21bytes, 0, ySize);
		
		if(yv12bytes.length == ySize + 2 * chromaSize) {
			/* convert V, U planes into interleaved data */
			for (i = 0; i < chromaSize; i++) {
				nv21bytes[ySize + 2 * i] = yv12bytes[ySize + i];
				nv21bytes[ySize + 2 * i + 1] = yv12bytes[ySize + chromaSize + i];
			}
		} else {
			/* perform the same operations assuming chroma rows aligned to 16 bytes */
			final int stride = 16;
			final int padding = (width / 2) % stride == 0 ? 0 : stride - (width / 2) % stride;
			// The first chroma plane spans chromaSize plus padding per chroma row, so the second
			// plane starts after both.
			final int secondPlaneOffset = chromaSize + padding * (height / 2);
			// U and V are subsampled over 2x2 pixels and written interleaved,
			// two output bytes at a time
			int p1 = 0;
			int pos = ySize;

			for (i = 0; i < height / 2; i++) {
				for (int j = 0; j < width / 2; j++) {
					nv21bytes[pos] = yv12bytes[ySize + p1];
					pos++;
					nv21bytes[pos] = yv12bytes[ySize + secondPlaneOffset + p1];
					pos++;
					p1++;
				}
				// skip the row padding
				p1 += padding;
			}
		}
		return nv21bytes;
	}

	/**
	 * Produces the same interleaved layout as YV12ToSemiPlanar.
	 */
	public static byte[] YV12toYUV420PackedSemiPlanar(byte[] yv12bytes, byte[] yuv420sp, int width, int height) {
		return YV12ToSemiPlanar(yv12bytes, yuv420sp, width, height);
	}

	/**
	 * Copies luma, then writes the second YV12 chroma plane (U) before the first (V), which gives
	 * the I420 plane order.
	 */
	public static byte[] YV12toYUV420Planar(byte[] yv12bytes, byte[] i420bytes, int width, int height) {
		int i;

		final int ySize = width * height;
		int chromaSize = ySize / 4;
		// For padded input, chromaSize grows by the row padding of each chroma row. Example:
		// 200x100 gives cStride 112, so 50 rows add 600 and chromaSize becomes 5000 + 600 = 5600.
		// The copies below also use this padded size, so the output must hold ySize + 2 *
		// chromaSize bytes.
		if(yv12bytes.length != ySize + 2 * chromaSize) {
			final int stride = 16;
			final int cStride = (width / 2) + ((width / 2) % stride == 0 ? 0 : stride - (width / 2) % stride);
			for (i = 0; i < height / 2; i++) {
				int row = cStride - (width / 2);
				chromaSize += row;
			}
		}

		System.arraycopy(yv12bytes, 0, i420bytes, 0, ySize);
		System.arraycopy(yv12bytes, ySize + chromaSize, i420bytes, ySize, chromaSize);
		System.arraycopy(yv12bytes, ySize, i420bytes, ySize + chromaSize, chromaSize);

		return i420bytes;
	}

	/**
	 * Builds a second encoder with the same size, frame rate and key frame interval at 1000 * i
	 * bitrate. Its hooks are empty, so it gets frames only through the parent's encode. Its
	 * listeners read the parent's listener fields on each call and forward to them.
	 */
	public void InitSubSource(int i) {
		subSource = new R5VideoSource() {
			@Override
			protected void initSource() {
			}

			@Override
			public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
			}

			@Override
			public void startEncoding() {
			}

			@Override
			public void stopEncoding() {
			}
		};
		// configureEncoder starts the sub-source's codec right away, before any frame arrives.
		subSource.configureEncoder(width, height, framerate, keyFramerate, 1000 * i);
		subSource.customFrameHandled = true;
		subSource.subSourceBusy = true;

		final R5VideoSource parent = this;

		subSource.framerate = framerate;

		subSource.formatListener = new r5fl() {
			@Override
			public void omf(MediaFormat mediaFormat) {
				// The parent's format listener is cleared after its first delivery, so it fires
				// once no matter which encoder reports first.
				r5fl listener = parent.formatListener;
				if(listener != null) {
					listener.omf(mediaFormat);
					parent.formatListener = null;
				}
			}
		};
		subSource.bufferListener = new r5bl() {
			@Override
			public void ob(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
				r5bl listener = parent.bufferListener;
				if(listener != null) {
					listener.ob(byteBuffer, bufferInfo);
				}
			}
		};
	}

	/**
	 * The "request-sync" parameter needs API 19; on older versions nothing happens and the counter
	 * is not reset.
	 */
	public void RequestKeyFrame() {
		if(Build.VERSION.SDK_INT >= 19) {
			Bundle bundle = new Bundle();
			bundle.putInt("request-sync", 0);
			mediaCodec.setParameters(bundle);
			keyframeCounter = 0;
		}

	}

	/**
	 * Arguments in order: width, height, frame rate, key frame interval in seconds, and bitrate.
	 * The process exits when no AVC encoder exists.
	 */
	void configureEncoder(int i, int j, int k, int l, int i1) {
		codecFrameType = -1;
		width = i;
		height = j;
		bitrate = i1;
		framerate = k;
		keyFramerate = l;
		initSource();

		// Capabilities and color formats are read from this codec info.
		MediaCodecInfo mcinfo = findEncoderForType("video/avc");
		if(mcinfo == null) {
			Log.e("AvcEncoder", "FATAL: no avc encoder");
			System.exit(1);
			return;
		}

		mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
		mediaFormat.setInteger("height", height);
		mediaFormat.setInteger("width", width);
		mediaFormat.setInteger("max-input-size", 0);
		mediaFormat.setInteger("bitrate",bitrate);
		mediaFormat.setInteger("frame-rate", framerate);
		mediaFormat.setInteger("i-frame-interval", keyFramerate);

		MediaCodecInfo.CodecCapabilities capabilities = mcinfo.getCapabilitiesForType("video/avc");

		// Logging only; the profile and level are not set on the format.
		for(int i2 = 0; i2< capabilities.profileLevels.length; ++i2) {
			MediaCodecInfo.CodecProfileLevel codecProfileLevel = capabilities.profileLevels[i2];
			Log.d("Codecs", "\tProfile " + codecProfileLevel.profile);
			Log.d("Codecs", "\tLevel " + codecProfileLevel.level);
		}

		String colorFormat = "";
		int i4 = capabilities.colorFormats.length;

		// The first planar, semi-planar or TI packed semi-planar format in the list wins because
		// of the break. If none is listed, the last format listed stays set. Example: [other,
		// SemiPlanar, Planar] picks SemiPlanar.
		for(int i5 = 0; i5 < i4; i5++) {
			int j5 = capabilities.colorFormats[i5];
			if(j5 == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				mediaFormat.setInteger("color-format", j5);
				codecFrameType = j5;
				colorFormat = "COLOR_FormatYUV420Planar";
				break;
			} else if(j5 == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				mediaFormat.setInteger("color-format", j5);
				codecFrameType = j5;
				colorFormat = "COLOR_FormatYUV420SemiPlanar";
				break;
			} else if(j5 == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
				mediaFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
				codecFrameType = j5;
				colorFormat = "COLOR_TI_FormatYUV420PackedSemiPlanar";
				break;
			} else {
				mediaFormat.setInteger("color-format", j5);
				codecFrameType = j5;
				colorFormat = "not enumerated";
			}
		}
		Log.d("Codecs", "choosen color format " + Integer.toHexString(codecFrameType) + " - called " + colorFormat);

		try {
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
			if(Build.VERSION.SDK_INT >= 18) {
				Log.d("Codecs", "Media codec is using " + mediaCodec.getCodecInfo().getName());
			}

			// Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE. The bitrate window starts once the codec
			// has started.
			mediaCodec.configure(mediaFormat, null, null, 1);
			mediaCodec.start();
			bitrateWindowStartMs = (double)System.nanoTime() / 1000000.0D;
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		Log.d("Codecs", "video codec started.");
	}

	/**
	 * close waits for a running encode, and stopping is set first, so later encodes stop draining
	 * and queueing. With no codec, the sub-source is left untouched.
	 */
	public synchronized void close() {
		try {
			stopping = true;
			if(mediaCodec == null) return;

			mediaCodec.stop();
			mediaCodec.release();
			mediaCodec = null;

			if(subSource != null) {
				// The sub-source's own close sets its stopping flag, so frames forwarded to it
				// later are dropped.
				subSource.close();

				subSource.formatListener = null;
				subSource.bufferListener = null;
				subSource = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles one output step. It returns true when the caller should call again: after a buffer
	 * or format change, or after a buffer without end of stream. It returns false on timeout, on
	 * errors, or when it requests a reset. encode loops on it before queueing input.
	 */
	public boolean drain() {
		MediaCodec.BufferInfo bufferInfo;
		try {
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			bufferInfo = new MediaCodec.BufferInfo();

			// Waits at most 100 microseconds for output.
			this.outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 100L);
			if(this.outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) return false;

			if(this.outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				mediaCodec.getOutputBuffers();
				Log.d(TAG, "decoder output buffers changed");
				return true;
			}

			if(this.outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat outputFormat = mediaCodec.getOutputFormat();
				Log.d(TAG, "encoder output format changed: " + outputFormat);
				return true;
			}

			if(this.outputBufferIndex < 0) {
				Log.d(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + this.outputBufferIndex);
				return false;
			}

			ByteBuffer byteBuffer = outputBuffers[this.outputBufferIndex];
			if(byteBuffer == null) {
				Log.d(TAG, "encoderOutputBuffer " + this.outputBufferIndex + " was null");
				return false;
			}

			// Empty buffers go straight to release.
			if(bufferInfo.size != 0) {
				// skip the 4 byte start code
				((Buffer) byteBuffer).position(bufferInfo.offset + 4);
				((Buffer) byteBuffer).limit(bufferInfo.offset + bufferInfo.size);
				// The copy assumes each output begins with a 4-byte start code.
				byte[] encoded = new byte[bufferInfo.size - 4];
				byteBuffer.get(encoded);

				// The parent calls these listeners only when it has no sub-source; with a
				// sub-source they get the sub-source's output through its forwarding listeners.
				// After the copy above, the buffer's position equals its limit, so a listener has
				// to read by the offset and size in bufferInfo.
				if(subSource == null) {
					if(formatListener != null) {
						formatListener.omf(mediaCodec.getOutputFormat());
						formatListener = null;
					}
					if(bufferListener != null) {
						bufferListener.ob(byteBuffer, bufferInfo);
					}
				}
				if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// codec config: split SPS and PPS at the start code followed by a PPS NAL (type 8)
					byte firstByte = encoded[0];

					for (int i = 1; i < encoded.length; ++i) {
						// Looks for 00 00 00 01 followed by NAL type 8. Example: if the start code
						// sits at index i, sps is encoded[0, i) and pps starts at i + 4. Only
						// 4-byte start codes are recognised here.
						if(i < encoded.length - 4 && encoded[i] == 0 && encoded[i + 1] == 0 && encoded[i + 2] == 0 && encoded[i + 3] == 1) {
							if((encoded[i + 4] & 31) == 8) {
								sps = new byte[i];
								System.arraycopy(encoded, 0, sps, 0, sps.length);
								pps = new byte[encoded.length - i - 4];
								System.arraycopy(encoded, i + 4, pps, 0, pps.length);
								break;
							}
						}
					}

					// Flag 2 is Base64.NO_WRAP, so there are no line breaks inside the SDP value.
					String spsStr = Base64.encodeToString(sps, 2);
					String ppsStr = Base64.encodeToString(pps, 2);
					System.out.println(spsStr.toString());
					System.out.println(ppsStr.toString());
					// Only the first config output marks the codec ready and sets the SDP
					// parameter; config output after a rebuild updates sps and pps only.
					if(!this.videoCodecReady) {
						this.videoCodecReady = true;
						if(this.client != null) {
							this.client.videoCodecReady();
						}

						if(this.sdpTrack != null) {
							this.sdpTrack.format.parameters.put("sprop-parameter-sets", spsStr + "," + ppsStr);
						}
					}
				} else {
					if(!this.bitrateOverflow) {
						double currentTime = System.nanoTime() / 1E06;
						// The window restarts far more often than every 10 seconds while frames
						// flow, so this branch needs a 10-second gap in output. The frame is
						// dropped and a rebuild requested.
						if(currentTime - this.bitrateWindowStartMs > 10000.0D) {
							// more than 10 seconds since the last measurement
							mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
							outputBufferIndex = -4;
							resetRequested = true;
							return false;
						}

						// 3000 / framerate is integer division, so the window is 500 ms unless the
						// framerate is below 6. Example: 5 fps gives 600.
						if(currentTime - bitrateWindowStartMs > Math.max(500, 3000 / this.framerate)) {
							bitrateWindowStartMs = currentTime;
							measuredBitrate = 0;
						}
						// add up current size
						bytesInWindow += bufferInfo.size;
						// more than 200ms
						if(currentTime - bitrateWindowStartMs > 200.0D) {
							// update measured bitrate
							double currentDt = currentTime - bitrateWindowStartMs;
							// Example: 20000 bytes over 250 ms gives 160000 bits / 0.25 s = 640000
							// bps, which enters the average at 5% weight.
							double currentBitrate = bytesInWindow * 8L / (currentDt / 1000.0D);
							measuredBitrate = currentBitrate * 0.05 + measuredBitrate * 0.95;

							bytesInWindow = 0;
							bitrateWindowStartMs = currentTime;

							// Overflow means the measured rate is over 2.25 times the configured
							// value. The bitrate is then divided by 1000, written to mediaFormat,
							// the frame is dropped and a rebuild is requested.
							this.bitrateOverflow = measuredBitrate > (double)this.bitrate * 2.25D;
							if(this.bitrateOverflow) {
								Log.d(TAG, "Bitrate is being mishandled (" + measuredBitrate + "bps vs " + bitrate + "), resetting to supplying Kbps instead of bps.");
								bitrate /= 1000;
								this.mediaFormat.setInteger("bitrate", this.bitrate);
								this.mediaCodec.releaseOutputBuffer(this.outputBufferIndex, false);
								this.outputBufferIndex = -4;
								resetRequested = true;
								return false;
							}
						}
					}

					if(client != null) {
						IDataSink.PacketDataGroup packetDataGroup = new IDataSink.PacketDataGroup();

						// a key frame starting with an SPS (type 7): drop everything before the IDR slice (type 5)
						if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && (encoded[0] & 31) == 7) {
							for (int i2 = 1; i2 < encoded.length; ++i2) {
								if (i2 < encoded.length - 4 && encoded[i2] == 0 && encoded[i2 + 1] == 0) {
									if (encoded[i2 + 2] == 0) {
										if (encoded[i2 + 3] == 1) {
											if ((encoded[i2 + 4] & 31) == 5) {
												byte[] temp = new byte[encoded.length - (i2 + 4)];
												System.arraycopy(encoded, i2 + 4, temp, 0, temp.length);
												encoded = temp;
												packetDataGroup.setKey(true);
												break;
											}
										}
									} else if (encoded[i2 + 2] == 1) {
										if ((encoded[i2 + 3] & 31) == 5) {
											byte[] temp = new byte[encoded.length - (i2 + 3)];
											System.arraycopy(encoded, i2 + 3, temp, 0, temp.length);
											encoded = temp;
											packetDataGroup.setKey(true);
											break;
										}
									}
								}
							}
						}

						// Example: header 0x65 gives nri 3 and type 5, an IDR slice.
						byte firstByte = encoded[0];
						int nri = firstByte >> 5 & 3;
						int type = firstByte & 31;
						if(type == 5) { // IDR slice
							keyframeCounter = 0;
							packetDataGroup.setKey(true);
						}

						if(packetDataGroup.isKeyFrame()) {
							waitingForKeyframe = false;
						}

						// Example: keyFramerate 2 and framerate 30 give a limit of 60, so the
						// post-increment comparison first passes on the 62nd output after a reset
						// of the counter.
						if(Build.VERSION.SDK_INT >= 19 && keyframeCounter++ > (waitingForKeyframe ? 10 : keyFramerate * framerate)) {
							RequestKeyFrame();
							keyframeCounter = 0;
						}

						// split large NAL units into FU-A fragments
						if(encoded.length > 2000) {
							// The count equals the number of take calls below. Example: 5000 bytes
							// gives 4999 / 1999 = 2: the first fragment covers indexes 1 to 1999,
							// one middle fragment 2000 to 3998, and the last 1001 bytes go into a
							// new array.
							PacketBufferPool.reserve((encoded.length - 1) / 1999);

							// FU indicator: NRI bits with type 28
							firstByte = (byte)(nri << 5 | 28);

							// first fragment, start bit set
							IDataSink.PacketData packetData = new IDataSink.PacketData();
							packetData.outData = PacketBufferPool.take();
							packetData.outData[0] = firstByte;
							packetData.outData[1] = (byte)(type | 128);
							// The first fragment skips the NAL header at index 0; its NRI is
							// carried in the FU indicator and its type in the FU header.
							System.arraycopy(encoded, 1, packetData.outData, 2, 1999);
							packetDataGroup.packets.add(packetData);

							// Index of the next byte of the NAL unit not yet sent.
							int currentIndex = 2000;
							while(currentIndex < encoded.length) {
								if(encoded.length - currentIndex > 1999) {
									// middle fragment
									packetData = new IDataSink.PacketData();
									packetData.outData = PacketBufferPool.take();
									packetData.outData[0] = firstByte;
									packetData.outData[1] = (byte)(type | 0);
									System.arraycopy(encoded, currentIndex, packetData.outData, 2, 1999);
									packetDataGroup.packets.add(packetData);

									currentIndex += 1999;
									continue;
								}

								// last fragment, end bit set
								int diffIndex = encoded.length - currentIndex;
								packetData = new IDataSink.PacketData();
								packetData.outData = new byte[diffIndex + 2];
								packetData.outData[0] = firstByte;
								packetData.outData[1] = (byte)(type | 64);
								System.arraycopy(encoded, currentIndex, packetData.outData, 2, diffIndex);

								// The group is written once, together with the last fragment.
								packetDataGroup.source = this;
								packetDataGroup.packets.add(packetData);
								this.lastEncodeTimeUs = packetDataGroup.timeUS = bufferInfo.presentationTimeUs;
								this.client.write(packetDataGroup);
								break;
							}
						} else {
							packetDataGroup.source = this;
							packetDataGroup.timeUS = bufferInfo.presentationTimeUs;
							IDataSink.PacketData packetData = new IDataSink.PacketData();
							packetData.outData = ((byte[])encoded.clone());
							packetDataGroup.packets.add(packetData);
							this.lastEncodeTimeUs = packetDataGroup.timeUS;
							this.client.write(packetDataGroup);
						}
					}
				}
			}

			// Each buffer that reaches this point is released and not rendered, since an encoder
			// has no output surface.
			mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
			outputBufferIndex = -4;
		} catch (IllegalStateException illegalStateException) {
			illegalStateException.printStackTrace();
			return false;
		}

		// Returning false at end of stream stops encode's drain loop.
		return (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0;
	}

	/**
	 * Order matters: throttle, fix the timestamp, feed the frame listener, drain output, check
	 * readiness, rebuild if needed, queue input, then forward to the sub-source.
	 */
	public synchronized void encode(byte[] input, long pts, boolean isHeader) {
		// drop frames arriving faster than the target framerate; the first ~30 calls only count up
		if (!customFrameHandled) {
		  long currentTime = System.currentTimeMillis();
		  // Example: calls 1 to 30 count the field up to 30, and call 31 replaces it with the
		  // current time. Each accepted frame after that moves the schedule forward by one
		  // interval, not to the current time, so frames that arrive after a pause are accepted in
		  // a burst until the schedule catches up.
		  if (nextFrameTimeMs < 31.0) {
		    if (++nextFrameTimeMs > 30) {
		      nextFrameTimeMs = currentTime;
		    }
		  } else {
		    final double frameIntervalMS = 1000.0 / framerate;
		    if (currentTime - nextFrameTimeMs < frameIntervalMS)
		      return;
		    nextFrameTimeMs += frameIntervalMS;
		  }
		}
		// keep presentation timestamps increasing by at least 6667us
		if(pts < this.lastPresentationUs + 6667L) {
			pts = this.lastPresentationUs + 6667L;
			this.lastPresentationUs = pts;
		} else {
			this.lastPresentationUs = pts;
		}

		// Uses the NV21 copy from the most recent prepareFrame call. It is compressed to JPEG at
		// quality 50, decoded to a Bitmap, and unpacked into 3 RGB bytes per pixel in a reused
		// array.
		if (frameListener != null && nv21Frame != null) {
			ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
			YuvImage yuvImage = new YuvImage(nv21Frame, ImageFormat.NV21, width, height, null);
			yuvImage.compressToJpeg(new Rect(0, 0, width, height), 50, jpegByteArrayOutputStream);

			Bitmap bmp = BitmapFactory.decodeByteArray(jpegByteArrayOutputStream.toByteArray(), 0, jpegByteArrayOutputStream.size());
			int size = this.width * this.height;
			int pixels[] = new int[size];
			bmp.getPixels(pixels, 0, this.width, 0, 0, this.width, this.height);

			if (rgbFrame == null) {
				rgbFrame = new byte[this.width * this.height * 3];//one pixel consists of rgb 3 bytes
			}
			int pixel = 0;
			for (int i = 0; i < size; i++) {
				pixel = pixels[i];
				rgbFrame[i * 3] = (byte) Color.red(pixel);
				rgbFrame[i * 3 + 1] = (byte) Color.green(pixel);
				rgbFrame[i * 3 + 2] = (byte) Color.blue(pixel);
			}
			frameListener.onFrameReceived(rgbFrame, R5StreamFormat.RGB, this.width, this.height);
		}

		// Pending output is drained before new input is queued; any exception drops this frame.
		try {
			while (!stopping && drain());
		} catch (Exception e) {
			return;
		}
		if (stopping) {
			return;
		}

		// Before the first codec config output, frames are queued regardless, so the encoder can
		// produce SPS and PPS. After that, frames are dropped while the client's network is not
		// ready or, on a sub-source, while its busy flag is set.
		if (videoCodecReady && (subSourceBusy || client != null && !client.networkIsReady())) {
			return;
		}

		// Lets the sub-source begin queueing the frames it is given.
		if (subSource != null) {
			subSource.subSourceBusy = false;
		}

		try {
			if (mediaCodec == null) {
				return;
			}

			// process input
			if (isHeader || resetRequested) {
				Log.d("VCodec", "Resetting encoding");
				mediaCodec.stop();
				mediaCodec.release();
				mediaCodec = null;
				try {
					mediaCodec = MediaCodec.createEncoderByType("video/avc");
					mediaCodec.configure(this.mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
					mediaCodec.start();
					this.bitrateWindowStartMs = (double)System.nanoTime() / 1000000.0D;
				} catch (Exception e) {
					e.printStackTrace();
				}
				resetRequested = false;
			}

			// Waits 10 microseconds; if no input buffer is free, the frame is dropped and only the
			// sub-source gets it.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(10);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = mediaCodec.getInputBuffers()[inputBufferIndex];
				((Buffer) inputBuffer).clear();
				// Input too large for the buffer is replaced by an empty buffer so the index goes
				// back to the codec; the return also skips the sub-source.
				if(inputBuffer.capacity() < input.length) {
					mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, pts, 0);
					return;
				}
				((Buffer) inputBuffer).limit(input.length);
				inputBuffer.put(input);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// The sub-source gets the same input with the adjusted pts after the parent has queued it.
		if (subSource != null) {
			subSource.encode(input, pts, isHeader);
		}
	}

	// Stream Parameters
	public int getBitrate() {
		return bitrate;
	}

	public IDataSink getClient() {
		return client;
	}

	public float getDisplayAspect() {
		return (float)width / (float)height;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public int getFramerate() {
		return framerate;
	}

	public int getHeight() {
		return height;
	}

	public int getKeyFramerate() {
		return keyFramerate;
	}

	public long getLastEncodeTime() {
		return lastEncodeTimeUs;
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public SDPTrack getSDPTrack() {
		return sdpTrack;
	}

	public int getWidth() {
		return width;
	}

	public boolean isMuted() {
		return muted;
	}

	/**
	 * Acts only after a color format was picked and with YV12 frame type set; otherwise
	 * outputArray is left untouched. Formats outside the three known ones get the I420 order.
	 */
	public void prepareFrame(byte[] framedata, byte[] outputArray) {
		if (codecFrameType == 0 || this.frameType != ImageFormat.YV12) {
			return;
		}

		if (muted) {
			// Muting zeroes the luma and sets the chroma to the neutral 128, giving black, and
			// skips the preview copy.
			for(int i=0; i < outputArray.length; i++) {
				// Example: for 320x240, the first 76800 bytes become 0 and the rest 128.
				outputArray[i] = (byte)(i < width * height ? 0 : 128);
			}
		} else {

			if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
				YV12toYUV420PackedSemiPlanar(framedata, outputArray, width, height);
			} else if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
				YV12ToSemiPlanar(framedata, outputArray, width, height);
			} else if (codecFrameType == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
				YV12toYUV420Planar(framedata, outputArray, width, height);
			} else {
				SwapYV12toI420(framedata, outputArray, width, height);
			}

			if(frameListener != null){
				if(nv21Frame == null){
					// Sized once from the first frame's length and reused after that.
					nv21Frame = new byte[framedata.length];
				}
				YV12toNV21(framedata, nv21Frame, width, height);
			}
		}
	}

	public void setBitrate(int i) {
		bitrate = i;
		// The new bitrate applies only when the next encode rebuilds the codec. The rebuild reads
		// mediaFormat, which this setter updates.
		if(mediaFormat != null) {
			mediaFormat.setInteger("bitrate", bitrate);
		}
		resetRequested = true;
	}

	public void setClient(IDataSink dataSink) {
		client = dataSink;
	}

	public void setFrameListener(R5FrameListener r5FrameListener) {
		this.frameListener = r5FrameListener;
	}

	public void setFrameType(int i) {
		frameType = i;
	}

	public void setFramerate(int i) {
		framerate = i;
	}

	public void setHeight(int i) {
		height = i;
	}

	public void setKeyFramerate(int i) {
		keyFramerate = i;
	}

	public void setMuted(boolean bool) {
		muted = bool;
	}

	public void setOrientation(int i) {
		// Example: -90 becomes 270 and 450 becomes 90.
		orientation = (i % 360 + 360) % 360;
		if(client != null) {
			client.updateStreamMeta();
		}
	}

	@Override
	public void setSDPTrack(SDPTrack sDPTrack) {
		this.sdpTrack = sDPTrack;
	}

	public void setWidth(int i) {
		width = i;
	}

	MediaFormat getMediaFormat() {
		return mediaFormat;
	}

	/**
	 * Returns the first encoder in MediaCodecList order whose supported types match, ignoring
	 * case, or null when none matches.
	 */
	private static MediaCodecInfo findEncoderForType(String encoderType) {
		int codecCount = MediaCodecList.getCodecCount();
		for (int index = 0; index < codecCount; index++) {
			MediaCodecInfo nowCodec = MediaCodecList.getCodecInfoAt(index);

			if (nowCodec.isEncoder()) {
				String[] supportedTypes = nowCodec.getSupportedTypes();
				for (int j = 0; j < supportedTypes.length; ++j) {
					if (supportedTypes[j].equalsIgnoreCase(encoderType)) {
						return nowCodec;
					}
				}
			}
		}

		return null;
	}

	@Override
	public String getName() {
		return "H264 Encoder";
	}

	/**
	 * Called by configureEncoder before the encoder lookup.
	 */
	protected abstract void initSource();

	public abstract void setPreviewDisplay(SurfaceHolder surfaceHolder);

	public abstract void startEncoding();

	public abstract void stopEncoding();
}
