// Stand-in for the streaming SDK's media source: a producer of one SDP track.
package com.veldano.streaming.media;

import com.veldano.streaming.core.SDPTrack;

public interface IDataSource {
	SDPTrack getSDPTrack();

	void setSDPTrack(SDPTrack track);

	String getName();
}
