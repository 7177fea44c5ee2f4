// Stand-in for the streaming SDK's session description: builds the SDP text of a publish.
package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionDescription {
	public final List<SDPTrack> tracks = new ArrayList<SDPTrack>();
	private final List<MediaDescription> mediaDescriptions = new ArrayList<MediaDescription>();
	private final List<RtpMap> rtpMaps = new ArrayList<RtpMap>();
	private final Map<String, String> metadata = new LinkedHashMap<String, String>();
	// dynamic RTP payload types start at 96
	private int payloadType = 96;

	public synchronized int nextPayloadType() {
		return payloadType++;
	}

	public void addMediaDescription(MediaDescription description) {
		mediaDescriptions.add(description);
	}

	public void addRtpMap(RtpMap rtpMap) {
		rtpMaps.add(rtpMap);
	}

	public synchronized void setMetadata(Map<String, String> metadata) {
		this.metadata.clear();
		this.metadata.putAll(metadata);
	}

	@Override
	public synchronized String toString() {
		StringBuilder text = new StringBuilder("v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
		for (Map.Entry<String, String> m : metadata.entrySet()) {
			text.append("a=").append(m.getKey()).append(':').append(m.getValue()).append("\r\n");
		}
		for (SDPTrack track : tracks) {
			text.append(track);
		}
		return text.toString();
	}
}
