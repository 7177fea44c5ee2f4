// Stand-in for the streaming SDK's queued remote call: stamped with the media time it goes out at.
package com.veldano.streaming.event;

public class R5RemoteCallContainer {
	public long timeUS;
}
