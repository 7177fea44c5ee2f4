// Stand-in for the streaming SDK's listener of connection events.
package com.veldano.streaming.event;

public interface R5ConnectionListener {
	void onConnectionEvent(R5ConnectionEvent event);
}
