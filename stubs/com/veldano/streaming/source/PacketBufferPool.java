// Stand-in for the streaming SDK's packet buffer pool: buffers of a 2-byte FU-A header plus 1999 payload bytes.
package com.veldano.streaming.source;

import java.util.ArrayDeque;

final class PacketBufferPool {
	private static final int SIZE = R5VideoSource.max_packet_size + 1;
	private static final ArrayDeque<byte[]> buffers = new ArrayDeque<byte[]>();

	static synchronized void reserve(int count) {
		while (buffers.size() < count) buffers.add(new byte[SIZE]);
	}

	static synchronized byte[] take() {
		byte[] buffer = buffers.poll();
		return buffer != null ? buffer : new byte[SIZE];
	}
}
