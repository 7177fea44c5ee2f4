// Stand-in for the streaming SDK's stream and its native side: no server, camera or decoder; publish, play and stop fire the connection events.
package com.veldano.streaming;

import android.util.Log;
import android.view.SurfaceView;

import com.veldano.streaming.core.SDPTrack;
import com.veldano.streaming.core.SessionDescription;
import com.veldano.streaming.event.R5ConnectionEvent;
import com.veldano.streaming.event.R5ConnectionListener;
import com.veldano.streaming.event.R5RemoteCallContainer;
import com.veldano.streaming.media.IDataSource;
import com.veldano.streaming.media.R5AudioController;
import com.veldano.streaming.source.R5Microphone;
import com.veldano.streaming.source.R5Publisher;
import com.veldano.streaming.source.R5VideoSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishing runs the SDK's R5Publisher: once its sources report ready it builds the session
 * description and configures the connection, which "connects" and fires START_STREAMING. A play
 * connects at once. Media written to the stream goes nowhere. Streams stand in one process-wide
 * server: when a publisher stops, the players of its name get NET_STATUS
 * "NetStream.Play.UnpublishNotify".
 */
public class R5Stream {
	public static final int LOG_LEVEL_DEBUG = Log.DEBUG;
	public static final int LOG_LEVEL_INFO = Log.INFO;

	public enum StreamMode { Publish, Susbscribe }

	public enum RecordType { Live }

	public static class StreamConfiguration {
		public final SessionDescription sdp;
		public final R5Stream stream;

		public StreamConfiguration(SessionDescription sdp, R5Stream stream) {
			this.sdp = sdp;
			this.stream = stream;
		}
	}

	private static final List<R5Stream> connected = new CopyOnWriteArrayList<R5Stream>();

	public R5Connection connection;
	public R5AudioController audioController = new R5AudioController();
	private R5ConnectionListener listener;
	private int logLevel = LOG_LEVEL_INFO;
	private StreamMode mode;
	private String name;
	private R5VideoSource videoSource;
	private R5Microphone audioSource;
	private SurfaceView view;
	private R5Publisher publisher;
	private volatile boolean networkReady = false;

	public R5Stream(R5Connection connection) {
		this.connection = connection;
	}

	public void setListener(R5ConnectionListener listener) {
		this.listener = listener;
	}

	public void setLogLevel(int level) {
		logLevel = level;
	}

	public void attachCamera(R5VideoSource camera) {
		videoSource = camera;
	}

	public void attachMic(R5Microphone microphone) {
		audioSource = microphone;
	}

	public R5VideoSource getVideoSource() {
		return videoSource;
	}

	public R5Microphone getAudioSource() {
		return audioSource;
	}

	public void setView(SurfaceView view) {
		this.view = view;
	}

	public StreamMode getStreamMode() {
		return mode;
	}

	public boolean getNetworkIsReady() {
		return networkReady;
	}

	public int getScaleMode() {
		return 0;
	}

	public int getOrientationMetadata() {
		return videoSource != null ? videoSource.getOrientation() : 0;
	}

	public void publish(String streamName, RecordType type) {
		name = streamName;
		mode = StreamMode.Publish;
		publisher = new R5Publisher(this) {
			@Override
			protected void send(R5Stream stream, R5RemoteCallContainer container) {
			}

			@Override
			protected String getProVersion() {
				return "stand-in";
			}
		};
		publisher.record_type = type.name().toLowerCase();
		publisher.attachCamera(videoSource);
		publisher.attachStream(this);
		if (view != null) publisher.setSurfaceView(view);
		publisher.startPreview(this);
	}

	public void play(String streamName) {
		name = streamName;
		mode = StreamMode.Susbscribe;
		// The play connects on its own thread, so START_STREAMING reaches the listener off the
		// caller's thread, and no video ever follows for the view.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connect();
			}
		}).start();
	}

	/** Called by R5Publisher once its sources are ready; sends the session description. */
	public void configureConnection(StreamConfiguration configuration, String recordType) {
		if (publisher == null) return;
		if (logLevel <= LOG_LEVEL_DEBUG) Log.d("R5Stream", "publish " + name + " (" + recordType + ")\n" + configuration.sdp);
		connect();
	}

	public void stop() {
		if (publisher != null) {
			publisher.closeCodec();
			publisher = null;
		}
		if (!networkReady) return;
		networkReady = false;
		connected.remove(this);
		if (mode == StreamMode.Publish) {
			for (R5Stream player : connected) {
				if (player.mode == StreamMode.Susbscribe && name.equals(player.name)) {
					player.fire(new R5ConnectionEvent(R5ConnectionEvent.NET_STATUS.name(), "NetStream.Play.UnpublishNotify"));
				}
			}
		}
		fire(R5ConnectionEvent.DISCONNECTED);
		fire(R5ConnectionEvent.CLOSE);
	}

	public void restrainVideo(boolean restrain) {
		if (publisher != null) publisher.restrainVideo(restrain);
	}

	public void sendBlankAudio(SDPTrack track, int time, int count) {
	}

	public void write(IDataSource source, byte[] data, int offset, int length, long timestamp, int track, boolean last) {
	}

	public void write(IDataSource source, byte[] data, int offset, int length, long timestamp, int track) {
	}

	public void updateStreamMeta() {
	}

	public void on_surface_created() {
	}

	public void on_surface_changed(int width, int height) {
	}

	public void on_draw_frame(int mode) {
	}

	public String getDebugInfo() {
		return mode + " " + name + "\n" + connection.getConfiguration() + "\nconnected: " + networkReady;
	}

	/**
	 * Only a missing or empty host fails here. No socket is opened and the port, context name and
	 * license key go unchecked, so a host the real SDK could not reach still ends in
	 * START_STREAMING.
	 */
	private void connect() {
		String host = connection.getConfiguration().getHost();
		if (host == null || host.isEmpty()) {
			fire(new R5ConnectionEvent(R5ConnectionEvent.ERROR.name(), "No server address"));
			return;
		}
		networkReady = true;
		connected.add(this);
		fire(R5ConnectionEvent.START_STREAMING);
	}

	private void fire(R5ConnectionEvent event) {
		if (listener != null) listener.onConnectionEvent(event);
	}
}
