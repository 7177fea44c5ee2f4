// Stand-in for the streaming SDK's SDP media line: "m=<media> <port> <protocol> <format>".
package com.veldano.streaming.core;

public class MediaDescription {
	public String media;
	public String port;
	public String protocol;
	public String format;

	@Override
	public String toString() {
		return "m=" + media + " " + port + " " + protocol + " " + format + "\r\n";
	}
}
