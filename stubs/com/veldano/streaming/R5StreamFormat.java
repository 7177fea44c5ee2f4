// Stand-in for the streaming SDK's raw frame formats handed to an R5FrameListener.
package com.veldano.streaming;

public enum R5StreamFormat {
	RGB
}
