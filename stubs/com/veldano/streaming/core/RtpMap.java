// Stand-in for the streaming SDK's SDP rtpmap attribute: "a=rtpmap:<type> <encoding>/<clock>[/<channels>]".
package com.veldano.streaming.core;

public class RtpMap {
	public String payloadType;
	public String encoding;
	public String clockRate;
	public String channels;

	@Override
	public String toString() {
		return "a=rtpmap:" + payloadType + " " + encoding + "/" + clockRate + (channels != null ? "/" + channels : "") + "\r\n";
	}
}
