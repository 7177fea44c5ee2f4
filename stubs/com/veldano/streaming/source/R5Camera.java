// Stand-in for the streaming SDK's camera source: holds the camera and its settings; no frames, its encoder reports ready when encoding starts.
package com.veldano.streaming.source;

import android.hardware.Camera;
import android.view.SurfaceHolder;

public class R5Camera extends R5VideoSource {
	private Camera camera;

	public R5Camera(Camera camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	/** No hardware encoder here: only the settings are kept. */
	@Override
	void configureEncoder(int width, int height, int framerate, int keyFramerate, int bitrate) {
		this.width = width;
		this.height = height;
		this.framerate = framerate;
		this.keyFramerate = keyFramerate;
		this.bitrate = bitrate;
	}

	@Override
	protected void initSource() {
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
	}

	@Override
	public void startEncoding() {
		if (!videoCodecReady && client != null) {
			videoCodecReady = true;
			client.videoCodecReady();
		}
	}

	@Override
	public void stopEncoding() {
	}
}
