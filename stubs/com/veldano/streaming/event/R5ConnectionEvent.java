// Stand-in for the streaming SDK's connection events (the app calls both name() and getName()).
package com.veldano.streaming.event;

public final class R5ConnectionEvent {
	public static final R5ConnectionEvent START_STREAMING = new R5ConnectionEvent("START_STREAMING", null);
	public static final R5ConnectionEvent NET_STATUS = new R5ConnectionEvent("NET_STATUS", null);
	public static final R5ConnectionEvent DISCONNECTED = new R5ConnectionEvent("DISCONNECTED", null);
	public static final R5ConnectionEvent CLOSE = new R5ConnectionEvent("CLOSE", null);
	public static final R5ConnectionEvent ERROR = new R5ConnectionEvent("ERROR", null);

	private final String name;
	public final String message;

	public R5ConnectionEvent(String name, String message) {
		this.name = name;
		this.message = message;
	}

	public String name() {
		return name;
	}

	public String getName() {
		return name;
	}
}
