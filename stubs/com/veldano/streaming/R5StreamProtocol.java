// Stand-in for the streaming SDK's transport protocols (only the one the app uses).
package com.veldano.streaming;

public enum R5StreamProtocol {
	RTSP
}
