/*
 * Renders a subscribed stream into a GLSurfaceView by forwarding the GL callbacks to the stream's
 * native hooks. start installs it on the view; surface creation and size changes then go to the
 * stream, and the size is remembered so attachStream can replay it for a later stream. Frames are
 * drawn only while the stream's network is ready; otherwise the screen is cleared for a limited
 * number of frames.
 */
package com.veldano.streaming.view;

import android.opengl.GLSurfaceView;

import com.veldano.streaming.R5Stream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class R5VideoViewRenderer implements GLSurfaceView.Renderer {

	public static String TAG = "R5VideoViewRenderer";

	private static int maxClearFrames = 5;
	/**
	 * Starts at the maximum, so the first ready frame re-sends the surface size before any
	 * drawing.
	 */
	private int clearFrameCount = maxClearFrames;

	protected R5Stream stream;
	protected GLSurfaceView view;
	protected int width;
	protected int height;
	protected boolean overrideCoreRenderer = true;

	public R5VideoViewRenderer(GLSurfaceView view) {
		this.view = view;
		setUpGLView(view, this);
	}

	public void attachStream(R5Stream stream) {

		if(this.stream != null && this.stream == stream)
			return;

		this.stream = stream;

		if (this.stream != null) {
			this.stream.on_surface_created();
			// Uses the last size from onSurfaceChanged, or 0x0 if none has arrived yet.
			this.stream.on_surface_changed(width, height);
		}
	}

	protected void setUpGLView(GLSurfaceView view, GLSurfaceView.Renderer renderer) {

	}

	public GLSurfaceView getGLView() { return view; }

	public void onDrawFrame(int orientationMetadata, int scalemode) {
		stream.on_draw_frame(overrideCoreRenderer ? 0 : 1);
	}

	public void onDrawFrame(GL10 gl) {

		if (stream != null && stream.getNetworkIsReady()) {
			// After any run of clears, the first ready frame only re-sends the size and later
			// frames draw; while not ready, at most 5 clears happen before clearing stops.
			if (clearFrameCount > 0) {
				stream.on_surface_changed(width, height);
				clearFrameCount = 0;
			}
			else {
                onDrawFrame(stream.getOrientationMetadata(), stream.getScaleMode());
                clearFrameCount = 0;
            }
		}
		else if (clearFrameCount < maxClearFrames){
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			clearFrameCount++;
		}

	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;

		if (stream != null) stream.on_surface_changed(width, height);

		gl.glViewport(0, 0, width, height);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (stream != null) stream.on_surface_created();
	}

	/**
	 * GLSurfaceView throws if setRenderer is called a second time on the same view.
	 */
	public void start() { view.setRenderer(this); }

	public void stop() { view.onPause(); }
}
