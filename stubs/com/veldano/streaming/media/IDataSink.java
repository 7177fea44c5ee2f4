// Stand-in for the streaming SDK's media sink (a publisher) and the packets written to it.
package com.veldano.streaming.media;

import java.util.ArrayList;
import java.util.List;

public interface IDataSink {
	void videoCodecReady();

	void audioCodecReady();

	void cameraReady();

	boolean networkIsReady();

	void updateStreamMeta();

	void write(PacketDataGroup data);

	class PacketData {
		public byte[] outData;
	}

	/** The packets of one encoded frame, with its source and presentation time. */
	class PacketDataGroup {
		public IDataSource source;
		public long timeUS;
		public final List<PacketData> packets = new ArrayList<PacketData>();
		private boolean key;

		public void setKey(boolean key) {
			this.key = key;
		}

		public boolean isKeyFrame() {
			return key;
		}
	}
}
