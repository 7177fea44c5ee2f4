/*
 * Publishes camera and microphone output to an R5Stream. Encoders hand packet groups to write,
 * which queues them per media type, and a mux thread drains both queues in timestamp order into
 * stream.write. Queued remote calls are stamped with the latest media time and released by
 * trySendRPC once the muxed timeline passes them. createSDP must run before the codec-ready
 * callbacks; markReady counts readiness signals from startPreview and each codec before it starts
 * the mux thread and configures the connection. writeOutput can also record the encoded buffers to
 * a file through MediaMuxerSink or LegacyMuxer.
 */
package com.veldano.streaming.source;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.core.Fmtp;
import com.veldano.streaming.core.MediaDescription;
import com.veldano.streaming.core.RtpMap;
import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.event.BufferCallback;
import com.veldano.streaming.event.FormatCallback;
import com.veldano.streaming.event.R5RemoteCallContainer;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Serves as the encoders' data sink and as the preview surface's callback; the queues below are
 * shared between callers of write and the mux thread.
 */
public class R5Publisher implements SurfaceHolder.Callback, IDataSink {
	public SurfaceView surfaceView;
	public R5VideoSource videosource;
	private MediaMuxerSink muxer;
	private LegacyMuxer legacyMuxer;

	/**
	 * closeCodec clears this, and the mux loop exits at its next outer check; the mux thread sets
	 * it back to true when it starts.
	 */
	protected boolean doRun = true;
	private Thread muxThread;
	public volatile boolean videoCodecReady = false;
	public volatile boolean audioReady = false;
	private volatile SessionDescription sdp;
	protected SDPTrack audioTrack;
	/**
	 * While true, write drops every non-key video frame and asks the source for a keyframe.
	 */
	private boolean waitingForKey = true;
	/**
	 * Stays true until the first keyframe is queued; until then write discards audio whenever a
	 * video source exists.
	 */
	private boolean initialKeyPending = true;
	private int cameraWidth;
	private int cameraHeight;
	public R5Microphone audiosource;
	public String record_type = "live";


	/**
	 * offer drops a group when a queue is full (256 audio, 128 video); write turns a full video
	 * queue into a wait for the next keyframe.
	 */
	private ArrayBlockingQueue<PacketDataGroup> audioQueue = new ArrayBlockingQueue<PacketDataGroup>(256);
	private ArrayBlockingQueue<PacketDataGroup> videoQueue = new ArrayBlockingQueue<PacketDataGroup>(128);

	/**
	 * Remote calls held until the media timeline reaches their timeUS; once 16 are waiting, offer
	 * drops further calls.
	 */
	private ArrayBlockingQueue<R5RemoteCallContainer> rpcQueue = new ArrayBlockingQueue<R5RemoteCallContainer>(16);
	/**
	 * Readiness signals seen so far; markReady acts when this reaches 3, or 2 if one source is
	 * absent.
	 */
	protected int initCount = 0;

	private int framerate = 15;
	private int keyframe = 2;
	/**
	 * Kilobits per second; startPreview multiplies it by 1000 for the encoder, so the default 128
	 * becomes 128000.
	 */
	private int bitrate = 128;

	private boolean restrainAudio = false;
	private boolean restrainVideo = false;

	/**
	 * Stays 0 until the first packet reaches write, which then stores wall-clock ms minus the
	 * packet's media ms.
	 */
	protected long timeOffset = 0;

	protected R5Stream stream;

	public R5Publisher(R5Stream stream){
		this.stream = stream;
		initCount = 0;
		videoQueue.clear();
		audioQueue.clear();
		rpcQueue.clear();
		doRun = true;

	}

	/**
	 * Width and height are read here and used by configureEncoder in startPreview, so attach the
	 * camera before calling startPreview.
	 */
	public void attachCamera(R5VideoSource source){
		videosource = source;
		if (source != null) {
			source.setClient(this);
			cameraWidth = source.getWidth();
			cameraHeight = source.getHeight();
		}
	}



	/**
	 * Only the stream's audio source is taken; the stream passed here is not stored.
	 */
	public void attachStream(R5Stream source){
		audiosource = source.getAudioSource();

	}
	
	@Override
	public void audioCodecReady() {
		Log.d("publisher", "Audio Codec Ready");

		// Reads sdp, so createSDP must already have run; the first audio track goes to the audio
		// controller, then this counts as one readiness signal.
		for (SDPTrack t : this.sdp.tracks) {
			if (t.mediaDescription.media.equals("audio")) {
				Log.d("publisher", "set the sdp track clock");
				stream.audioController.setSDPTrack(t);
				break;
			}
		}
		audioReady= true;
		this.markReady();
	}

	@Override
	public void cameraReady() {
		Log.d("publisher", "camera ready");
	
		
	}
	public void cleanSurfaceView(){
		Log.d("R5Publisher", "cleanSurfaceView()");
		if(surfaceView != null){
			Log.d("R5Publisher", "removeCallback on surface view.");
			surfaceView.getHolder().removeCallback(this);
			surfaceView = null;
			Log.d("R5Publisher", "surface view is now null.");
		}
	}

	/**
	 * Runs only on its first call while doRun is true, so repeated calls do nothing.
	 */
	public void closeCodec() { 	
		
		if (!doRun)
			return;
		doRun = false;

		if (videosource != null){
			videosource.stopEncoding();
			videosource.close();
		}
		if(audiosource != null){
			stream.audioController.StopController();
		}
		videoCodecReady =false;
		audioReady=false;
	}
	
	/**
	 * Builds the audio track first and the video track second, so audio takes the first payload
	 * type from nextPayloadType when both exist.
	 */
	public SessionDescription createSDP() {

		sdp = new SessionDescription();
		Log.d("Publisher","Creating sdp");

		if (audiosource != null) {
			Log.d("Publisher","created audio track");
			audioTrack = new SDPTrack();
			audioTrack.labels.add("audio");
			audioTrack.setSession(sdp);
			sdp.tracks.add(audioTrack);

			audioTrack.mediaDescription = new MediaDescription();
			audioTrack.mediaDescription.format = String.valueOf(sdp.nextPayloadType());
			audioTrack.mediaDescription.media = "audio";
			audioTrack.mediaDescription.port = "0";
			audioTrack.mediaDescription.protocol = "RTP/AVP/TCP";
			sdp.addMediaDescription(audioTrack.mediaDescription);

			audioTrack.rtpMap = new RtpMap();
			audioTrack.rtpMap.payloadType = audioTrack.mediaDescription.format;
			// The audio RTP clock equals the controller's sample rate, so audio timestamps below
			// are counted in samples.
			audioTrack.rtpMap.clockRate = String.valueOf(stream.audioController.sampleRate);
			audioTrack.rtpMap.encoding = "AAC";
			audioTrack.rtpMap.channels = "1";
			sdp.addRtpMap(audioTrack.rtpMap);

			audioTrack.fmtp = new Fmtp();
			audioTrack.fmtp.payloadType = audioTrack.mediaDescription.format;
			audioTrack.fmtp.parameters.put("profile-level-id", "1");
			audioTrack.fmtp.parameters.put("mode", "AAC-hbr");
			audioTrack.fmtp.parameters.put("sizelength", "13");
			audioTrack.fmtp.parameters.put("indexlength", "3");
			audioTrack.fmtp.parameters.put("indexdeltalength", "3");
		}


		if (videosource != null) {
			Log.d("Publisher","created video track");
			SDPTrack video = new SDPTrack();
			video.labels.add("video");
			video.setSession(sdp);
			sdp.tracks.add(video);

			video.mediaDescription = new MediaDescription();
			video.mediaDescription.format = String.valueOf(sdp.nextPayloadType());
			video.mediaDescription.media = "video";
			video.mediaDescription.port = "0";
			video.mediaDescription.protocol = "RTP/AVP";
			sdp.addMediaDescription(video.mediaDescription);

			video.rtpMap = new RtpMap();
			video.rtpMap.payloadType = video.mediaDescription.format;
			// The video clock is fixed at 90 kHz, matching VIDEO_CLOCK_RATE in the mux code.
			video.rtpMap.clockRate = "90000";
			video.rtpMap.encoding = "H264";
			sdp.addRtpMap(video.rtpMap);

			video.fmtp = new Fmtp();
			video.fmtp.payloadType = video.mediaDescription.format;
			video.fmtp.parameters.put("packetization-mode", "1");
		}

		return sdp;
	}

	/**
	 * Clears the buffer listeners before stopping each muxer, so no buffer reaches a stopped
	 * muxer; nulling the muxer lets writeOutput start a new recording.
	 */
	public void endVideoWrite() {
		if (this.legacyMuxer != null) {
			if (videosource != null)
				videosource.bufferListener = null;
			if (audiosource != null) {
				stream.audioController.mdo = null;
			}

			legacyMuxer.stop();
			legacyMuxer = null;
		}
		if (this.muxer != null) {

				if (videosource != null)
					videosource.bufferListener = null;

			if (audiosource != null) {
				stream.audioController.mdo = null;
			}
			muxer.stop();
			muxer = null;
		}
	}

	protected SDPTrack getAudioTrack() {
		return audioTrack;
	}

	public int getBitsPerSecond() {
		return bitrate;
	}

	public int getFrameRate() {
		return framerate;
	}

	public int getKeyFrameInterval() {
		return keyframe;
	}

	public boolean isRestrainingAudio() {
		return restrainAudio;
	}

	public boolean isRestrainingVideo() {
		return restrainVideo;
	}

	public boolean isWaitingForKey() {
		return waitingForKey;
	}

	/**
	 * Synchronized because signals come from separate threads. For example, with audio and video,
	 * the startPreview thread plus both codec callbacks give 3; with video only, the preview
	 * thread and videoCodecReady give 2.
	 */
	protected synchronized void markReady() {
		initCount++;
		if (initCount == 3 || initCount == 2 && (audiosource == null || videosource == null)) {
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Muxing starts before configureConnection, so the queues are already being
					// drained when the connection is set up.
					try { Thread.sleep(1); } catch (Exception ex) {}
					startMuxThread();
					stream.configureConnection(new R5Stream.StreamConfiguration(sdp, stream), record_type);

				}
			}).start();

		}

	}

	@Override
	public boolean networkIsReady() {
		if (this.stream == null)
			return false;
		return this.stream.getNetworkIsReady();
	}
	
	/**
	 * Restraining drops queued audio and sends blank audio on the track instead; later packets are
	 * still queued so their timestamps keep releasing remote calls.
	 */
	public void restrainAudio(boolean restrain) {
		restrainAudio = restrain;
		if (restrain) {
			audioQueue.clear();
			stream.sendBlankAudio(this.audioTrack, 0, 1);
		}
	}

	/**
	 * Setting waitingForKey means video resumes only from a keyframe once the restraint is lifted.
	 */
	public void restrainVideo(boolean restrain) {
		restrainVideo = restrain;
		if (restrain) {
			waitingForKey = true;
			videoQueue.clear();
		}
	}

	protected native void send(R5Stream stream, R5RemoteCallContainer container);
	
	/**
	 * Stamps the call with the time of the newest media packet, so it is sent once the mux thread
	 * has passed that point.
	 */
	public void send(R5RemoteCallContainer container) {
		container.timeUS = lastTimeUS;
		rpcQueue.offer(container);
	}
	
	
	public void setBitsPerSecond(int kbps) {
		this.bitrate = kbps;
	}

	public void setFrameRate(int framerate) {
		this.framerate = framerate;
	}

	public void setKeyFrameInterval(int keyframes) {

		this.keyframe = keyframes;
	}


	/**
	 * Setting the same view twice returns early, so the callback is not registered again.
	 */
	public void setSurfaceView(SurfaceView mSurface) {

		if (this.surfaceView != null){
			if (this.surfaceView == mSurface){
				return;
			}
		}
		surfaceView = mSurface;
		mSurface.getHolder().addCallback(this);

	}

	
	
	
	/**
	 * The thread interleaves both queues by millisecond timestamps, converted per clock, and
	 * releases remote calls by each group's time before writing it. Any exception stops the
	 * stream.
	 */
	protected void startMuxThread(){

		muxThread = new Thread(new Runnable(){
			@Override
			public void run() {
				Log.d("publisher","starting mux");
				R5Publisher.this.doRun = true;
				try {
					long start = System.currentTimeMillis();
					mux:
					while (doRun) {
						// Network readiness is sampled once per outer pass and gates only audio
						// writes.
						boolean net = stream.getNetworkIsReady();
						boolean isSend = false;
						send:
						while (true) {
							// wait until every active source has data or is restrained
							if ((videosource != null) && videoQueue.peek() == null && restrainVideo != true || audiosource != null && audioQueue.peek() == null && restrainAudio!=true) {
								// Some active, unrestrained source has nothing queued, so wait 3
								// ms and re-check rather than write out of order.
								try {
									Thread.sleep(3);
								} catch (InterruptedException e) {
									return;
								}
								continue mux;
							}
							// With no sources, remote calls are released against wall-clock time
							// since the thread started, in microseconds.
							if(videosource == null && audiosource == null){
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									return;
								}
								long tm2 = System.currentTimeMillis()-start;
								trySendRPC(tm2*1000);
								continue mux;
							}
							// When both media are restrained, the queues hold only timing; they
							// are drained and the later last timestamp releases calls. If both
							// queues were empty, trackTs is 0, which flushes every queued call.
							if(restrainVideo && restrainAudio){
								// send rpc after for last packet
								long videoTs= 0;
								while((videosource != null) && videoQueue.peek() != null){
									PacketDataGroup p = videoQueue.poll();
									videoTs= p.timeUS;
								}
								long audioTs= 0;
								while(audiosource != null && audioQueue.peek() != null){
									PacketDataGroup p = audioQueue.poll();
									audioTs= p.timeUS;
								}
								long trackTs = videoTs> audioTs?videoTs:audioTs ;
								trySendRPC(trackTs);
								continue mux;
							}

							// key is the head video frame time in ms, or 0 when video cannot be
							// written.
							long key = 0;
							if (videosource != null && !restrainVideo  && videoQueue.peek() != null) {
								key = toVideoClockMs(videoQueue.peek().timeUS);
							}
							while (true) {
								// Video goes first when audio has nothing queued or the head audio
								// packet is later than the head video frame.
								if (!restrainVideo && videosource != null && (audioQueue.peek() == null || toAudioClockMs(audioQueue.peek().timeUS) > key)) {
									// video is due before the next audio packet
									long akey = 0;
									// akey bounds how far video may run ahead: frames at or after
									// the head audio time wait, unless audio is restrained or
									// absent.
									if (!restrainAudio && audiosource != null && audioQueue.peek() != null) {
										akey = toAudioClockMs(audioQueue.peek().timeUS);
									}
									while (videoQueue.peek() != null) {
										if (!restrainAudio && audiosource != null && toVideoClockMs(videoQueue.peek().timeUS) >= akey)
											break;
										PacketDataGroup group = videoQueue.poll();
										// Converts to 90 kHz ticks; for example, timeUS 40,000
										// gives 3600.
										long insert = (long) (((double)group.timeUS / 1000000.0) * VIDEO_CLOCK_RATE);
										trySendRPC(group.timeUS);

										if (!restrainVideo) {
											// last marks the final packet of the group, so a frame
											// split into three packets passes true only on the
											// third write.
											for (int i = 0; i < group.packets.size(); i++) {
												PacketData data = group.packets.get(i);
												boolean last = i == group.packets.size()-1;
												stream.write(group.source, data.outData, 0, data.outData.length, insert, 0, last);
											}
										}

										// isSend records that at least one group was written, so
										// the loop goes back to the send check instead of
										// sleeping.
										PacketDataGroup next = videoQueue.peek();
										isSend = true;
										// stop once the whole frame has been written
										if (next != null && next.timeUS != group.timeUS)
											break;
									}
									// No video was due before the audio head, so back off 3 ms and
									// start a fresh pass.
									if (!isSend) {
										Thread.sleep(3);
										continue mux;
									}
									continue send;
								}

								// Audio path: the polled group is consumed even when it is not
								// written, but its time still releases remote calls.
								PacketDataGroup group = audioQueue.poll();
								if (group == null)
									continue mux;
								double clockRate = Double.valueOf(audioTrack.rtpMap.clockRate);
								// Ticks at the audio clock rate; for example, at 44100 Hz, timeUS
								// 500,000 gives 22050.
								long insert = (long) ((double)group.timeUS / 1000000.0 * clockRate);
								long timeMs = group.timeUS / 1000;
								long elapsed = System.currentTimeMillis() - start;
								trySendRPC(group.timeUS);
								// Audio polled within 200 ms of the thread starting, while the
								// network is not ready, or while restrained is discarded rather
								// than written.
								if (elapsed > 200 && net && !restrainAudio) {
									for (PacketData data : group.packets) {
										stream.write(group.source, data.outData, 0, data.outData.length, insert, 1);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					Log.e("R5Publisher","Exception publishing: "+ex.getMessage());
					ex.printStackTrace();
					stream.stop();
				}
			}
		});
		muxThread.start();
		
	}

	/**
	 * Three paths feed markReady: the thread here after URL conversion, and later the audio and
	 * video codec callbacks. sdp is built on the calling thread before either encoder starts.
	 */
	public void startPreview(final R5Stream newStream) {
		Log.d("Codec", "StartPreview");
		stream = newStream;

		
		new Thread( new Runnable(){
			@Override
			public void run(){
				newStream.connection.getConfiguration().tryConvertURL();
				markReady();
			}
			
		}).start();
		
		this.sdp = createSDP();

	
		if(audiosource != null){
			newStream.audioController.StartRecording(newStream, this);

		}
		if (videosource != null) {
			// Passes bits per second, and the camera size captured in attachCamera.
			this.videosource.configureEncoder(cameraWidth, cameraHeight, framerate, keyframe, bitrate * 1000);
			Log.d("Codec", " Camera configured - creating sdp  ");
			this.videosource.setClient(this);

		}
		
		// A surface still being created would fail setPreviewDisplay, so encoding is left to
		// surfaceChanged.
		if (surfaceView != null && surfaceView.getHolder().isCreating())
		{
			// encoding starts from surfaceChanged once the surface is ready
			return;
		}

		if (videosource != null)
		{
			
			if (surfaceView != null)
				videosource.setPreviewDisplay(surfaceView.getHolder());
			videosource.startEncoding();
		}
	

	}
	
	
	
	
	
	/**
	 * Every surface change sets the preview display again and calls startEncoding.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("Codec", " surfaceChanged");
		if (videosource != null)
		{
			
			if (surfaceView != null)
				videosource.setPreviewDisplay(surfaceView.getHolder());
			videosource.startEncoding();

		}
		
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		System.out.println( " surfaceCreated");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	private long lastTimeUS =0;
	private  static final long VIDEO_CLOCK_RATE = 90000;
	/**
	 * Same release loop as trySendRPC, but ts is compared against 90 kHz ticks as passed, with no
	 * conversion, and 0 gets no special case.
	 */
	protected  void trySendCall(double ts)
	{

		while(rpcQueue != null && rpcQueue.peek() != null) {
			R5RemoteCallContainer item = rpcQueue.peek();
			long nextts = (long) ((item.timeUS/1000000.0)*VIDEO_CLOCK_RATE);
			if(nextts < ts) {
				send(this.stream, item);
				rpcQueue.poll();
			} else
				break;
		}
	}
	/**
	 * Releases queued calls in FIFO order while their time, converted to 90 kHz ticks, is below
	 * ts (in microseconds) converted the same way. For example, timeUS 1,000,000 gives 90000
	 * ticks. A ts of 0 flushes the whole queue. The
	 * first call that is not yet due blocks all calls behind it.
	 */
	protected  void trySendRPC(double ts)
	{

		while(rpcQueue != null && rpcQueue.peek() != null) {
			R5RemoteCallContainer item = rpcQueue.peek();
			long nextts = (long) ((item.timeUS/1000000.0)*VIDEO_CLOCK_RATE);
			if(nextts < (long) ((ts/1000000.0)*VIDEO_CLOCK_RATE) || ts==0) {
				send(this.stream, item);
				rpcQueue.poll();
			} else
				break;
		}
	}
	/**
	 * Rounds down to whole clock ticks, then converts back to ms; for example, at 44100 Hz, timeUS
	 * 1,000,000 gives 44100 ticks, then 1000 ms.
	 */
	private long toAudioClockMs(long timeUS){
		long sampleRate = Integer.valueOf(audioTrack.rtpMap.clockRate);
		long audioTs = (long)((double)timeUS/1000000.0 * sampleRate);
		return (audioTs*1000)/sampleRate;

	}
	/**
	 * Ticks divided by 90 give ms; for example, timeUS 33,366 gives 3002 ticks, then 33 ms.
	 */
	private long toVideoClockMs(long timeUS){
		long videoTs = (long)((double) timeUS / 1000000.0 * VIDEO_CLOCK_RATE);
		return videoTs/90;

	}
	@Override
	public void updateStreamMeta() {
		stream.updateStreamMeta();
	}
	protected native String getProVersion();
	@Override
	public void videoCodecReady() {
		for (SDPTrack t : this.sdp.tracks) {
			if (t.mediaDescription.media.equals("video")) {
				this.videosource.setSDPTrack(t);
				Log.d("publisher", String.format("session track after sdp, see any set sprop sets?: %s",t.toString()));
				break;
			}
		}
		// Needs the video track from sdp. Orientation is normalized to 0..359, so -90 becomes 270.
		int or = this.videosource.getOrientation();
		or = (or % 360 + 360) % 360; // normalize
		int w=videosource.getWidth();
		int h=videosource.getHeight();
		HashMap<String,String> metdata = new HashMap<String,String>();
		metdata.put("orientation", or + "");
		metdata.put("resolution", w + "," + h);
		// At 90 or 270 degrees the displayed size swaps: a 640x480 source at 90 reports v-width
		// 480 and v-height 640.
		metdata.put("v-width", ((or % 180) == 0 ? w : h) + "");
		metdata.put("v-height", ((or % 180) == 0 ? h : w) + "");
		metdata.put("r5probuild", this.getProVersion());
		this.sdp.setMetadata(metdata);
		videoCodecReady=true;
		this.markReady();
	 
	 
	  
	}
	@Override
	public void write(PacketDataGroup data) {
		
		// Set on the first packet even if the network is not ready yet.
		if(timeOffset == 0){
		
			timeOffset =  System.currentTimeMillis() -data.timeUS/1000; // offset in ms
		}
		// Packets arriving before the network is ready are discarded rather than queued.
		boolean isReady = stream.getNetworkIsReady();
		if (!isReady) return;

		if (data.source.getSDPTrack().mediaDescription.media.equals("video")) {
		
			// Restrained frames are queued without the keyframe check; the mux loop uses them only
			// for timing.
			if (restrainVideo){
				videoQueue.offer(data);
				
			}
			else if (waitingForKey){

				// The first frame accepted after a wait must be a keyframe; any other frame is
				// dropped and a new keyframe requested.
				if (data.isKeyFrame()) {
					if (this.initialKeyPending)
						System.out.println("got initial key");
					videoQueue.offer(data);
					initialKeyPending = false;
					waitingForKey  = false;
				} else {
					videosource.RequestKeyFrame();
				}
			}
			else{
				// A full queue loses a frame, so the next accepted frame must again be a keyframe.
				if(!videoQueue.offer(data)){
					waitingForKey = true;
				}
			}
				
			// Updated for every video packet, including dropped ones, so remote calls sent after
			// this are stamped with the newest video time.
			lastTimeUS= data.timeUS;
		}
		else {


			if (restrainAudio){
					lastTimeUS= data.timeUS;
					audioQueue.offer(data);
			}
			else if (videosource == null ||!this.initialKeyPending){
				lastTimeUS= data.timeUS;
				audioQueue.offer(data);
			}
		}
	}
	
	/**
	 * Records only when no recording is active. Encoder callbacks feed the muxer alongside the
	 * live stream.
	 */
	public void writeOutput(Context context, String fileName) {
		if (this.muxer == null && legacyMuxer == null) {
			// MediaMuxerSink is used from API level 18; older devices use LegacyMuxer.
			if (Build.VERSION.SDK_INT >= 18) {
				muxer = new MediaMuxerSink(context, fileName, audiosource != null, videosource != null);
				if (videosource != null) {
					this.videosource.formatListener = new FormatCallback() {
						@Override
						public void onFormat(MediaFormat format) {
							muxer.addVideoTrack(format, videosource.getOrientation());
						}
					};
					this.videosource.bufferListener = new BufferCallback() {
						@Override
						public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
							// The copy owns its bytes and BufferInfo, so the muxer can keep them
							// after the callback returns; put copies from position 0 up to the
							// source buffer's limit.
							ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
							buffer.position(0);
							copy.put(buffer);
							MediaCodec.BufferInfo copyinfo = new MediaCodec.BufferInfo();
							copyinfo.offset = info.offset;
							copyinfo.size = info.size;
							copyinfo.presentationTimeUs = info.presentationTimeUs;
							copyinfo.flags = info.flags;
							muxer.writeVideo(copy, copyinfo);
						}
					};
				}
				if (audiosource != null) {
					stream.audioController.cfo = new FormatCallback() {
						@Override
						public void onFormat(MediaFormat format) {
							muxer.addAudioTrack(format);
						}
					};
					stream.audioController.mdo = new BufferCallback() {
						@Override
						public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
							ByteBuffer copy = ByteBuffer.allocate(buffer.capacity());
							buffer.position(0);
							copy.put(buffer);
							MediaCodec.BufferInfo copyinfo = new MediaCodec.BufferInfo();
							copyinfo.offset = info.offset;
							copyinfo.size = info.size;
							copyinfo.presentationTimeUs = info.presentationTimeUs;
							copyinfo.flags = info.flags;
							muxer.writeAudio(copy, copyinfo);
						}
					};
				}
			} else {
				legacyMuxer = new LegacyMuxer(context, fileName);
				if (videosource != null) {
					legacyMuxer.setOrientation(videosource.getOrientation());
					legacyMuxer.hasVideo = true;
					legacyMuxer.frameRate = videosource.framerate;
					videosource.bufferListener = new BufferCallback() {
						@Override
						public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
							// A backing array is passed whole; otherwise only info.size bytes from
							// info.offset are copied.
							byte[] d;
							if (buffer.hasArray())
								d = buffer.array();
							else {
								d = new byte[info.size];
								ByteBuffer copy = buffer.duplicate();
								copy.position(info.offset);
								copy.get(d, 0, info.size);
							}
							// A frame counts as key only when flags equal exactly the key-frame
							// flag.
							legacyMuxer.writeVideo(d, info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME);
						}
					};
				}
				if (audiosource != null) {
					stream.audioController.mdo = new BufferCallback() {
						@Override
						public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info) {
							// skip codec config buffers, prefix each frame with a 7 byte ADTS header
							if (info.flags != 2) {
								// For example, a 300-byte frame gives a 307-byte array, with the
								// header in bytes 0 to 6 and the payload from index 7.
								byte[] d = new byte[info.size+7];
								ByteBuffer copy = buffer.duplicate();
								copy.position(info.offset);
								byte[] audioheader = stream.audioController.adtsHeader(info.size);
								System.arraycopy(audioheader, 0, d, 0, 7);
								copy.get(d, 7, info.size);
								legacyMuxer.writeAudio(d);
							}
						}
					};
				}
			}
		}
	}


}
