// Stand-in for the streaming SDK's SDP fmtp attribute: "a=fmtp:<type> <name>=<value>;...".
package com.veldano.streaming.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class Fmtp {
	public String payloadType;
	public final Map<String, String> parameters = new LinkedHashMap<String, String>();

	@Override
	public String toString() {
		StringBuilder line = new StringBuilder("a=fmtp:").append(payloadType).append(' ');
		for (Map.Entry<String, String> p : parameters.entrySet()) {
			line.append(p.getKey()).append('=').append(p.getValue()).append(';');
		}
		line.setLength(line.length() - 1);
		return line.append("\r\n").toString();
	}
}
