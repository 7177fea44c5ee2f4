// Stand-in for the streaming SDK's SDP track: one media section (m=, rtpmap, fmtp, labels).
package com.veldano.streaming.core;

import java.util.ArrayList;
import java.util.List;

public class SDPTrack {
	public final List<String> labels = new ArrayList<String>();
	public MediaDescription mediaDescription;
	public RtpMap rtpMap;
	public Fmtp fmtp;
	// parameters the encoder adds once it runs (sprop-parameter-sets); they join the fmtp line
	public final Fmtp format = new Fmtp();
	private SessionDescription session;

	public void setSession(SessionDescription session) {
		this.session = session;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		if (mediaDescription != null) text.append(mediaDescription);
		if (rtpMap != null) text.append(rtpMap);
		if (fmtp != null) {
			Fmtp line = new Fmtp();
			line.payloadType = fmtp.payloadType;
			line.parameters.putAll(fmtp.parameters);
			line.parameters.putAll(format.parameters);
			text.append(line);
		}
		for (String label : labels) {
			text.append("a=label:").append(label).append("\r\n");
		}
		return text.toString();
	}
}
