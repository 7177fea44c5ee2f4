/*
 * Hosts a stream's video inside a frame layout: publish mode gets a plain SurfaceView preview that
 * the stream draws into, while subscribe mode gets a GLSurfaceView driven by an
 * R5VideoViewRenderer. attachStream picks the path by stream mode. A 250 ms repeating timer,
 * started with a stream and stopped on detach or a null stream, builds whichever surface is still
 * missing and keeps the debug overlay current. Z-order flags are stored here and pushed to
 * whichever surface exists, and getPreviewSurface can size a preview with no stream at all.
 */
package com.veldano.streaming.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;
import com.veldano.streaming.source.R5VideoSource;

import java.util.Timer;

public class R5VideoView extends FrameLayout {

	private static final String TAG = "R5VideoView";

	SurfaceView previewSurface;
	R5VideoViewRenderer renderer;

	/**
	 * Size and scale requested through getPreviewSurface; while measuring with a stream, scale is
	 * overwritten by the stream's scale mode.
	 */
	protected int width;
	protected int height;
	protected int scale;
	/**
	 * True once getPreviewSurface got a nonzero width and height, so measuring takes the aspect
	 * from width/height instead of a video source; attachStream clears it.
	 */
	protected boolean streamlessSet;

	R5Stream stream;
	private boolean zOrderOnTop = false;
	private boolean zOrderMediaOverlay = false;

	private Timer statusTimer;
	boolean debugVisible = false;
	TextView debugView;

	@SuppressWarnings({ "unused"})
	public R5VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public R5VideoView(Context context) {
		super(context);
	}

	/**
	 * Builds the GL subscriber surface right away, with no stream attached yet.
	 */
	public R5VideoView(Context context, @SuppressWarnings("SameParameterValue") R5Stream.StreamMode streamMode) {
		super(context);
		//create a surface view that renders to the GLSurface.
		initSubscriber();
	}

	public R5VideoView(Context context, R5Stream stream) {
		super(context);
		attachStream(stream);

	}

	/**
	 * Hands the stream to any existing renderer first, then builds the surface its mode needs; a
	 * null stream only stops the status timer and leaves existing surfaces in place.
	 */
	public void attachStream(R5Stream stream) {
		streamlessSet = false;
		this.stream = stream;
		if (renderer != null) {
			renderer.attachStream(stream);
		}
		if (this.stream != null) {
			if (stream.getStreamMode() == R5Stream.StreamMode.Publish) {
				Log.d(TAG, "init publisher renderer =>");
				initPublisher();
			}
			if (stream.getStreamMode() == R5Stream.StreamMode.Susbscribe) {
				initSubscriber();
			}
			startStatusTimer();
		}
		else {
			if (statusTimer != null) statusTimer.cancel();
			statusTimer = null;
		}
	}

	public R5VideoViewRenderer getRenderer() { return renderer; }

	public boolean getZOrderMediaOverlay() {
		return zOrderMediaOverlay;
	}

	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}

	/**
	 * The old renderer is stopped before the swap; a null argument only stops it and leaves it
	 * assigned. The stream is attached before start, because start installs the renderer on its GL
	 * view.
	 */
	public void setRenderer(R5VideoViewRenderer renderer) {

		if (this.renderer != null) this.renderer.stop();

		if (renderer != null) {
			Log.d(TAG, "setRenderer() - external.");
			this.renderer = renderer;
			attachGLView(renderer.getGLView());

			if (this.stream != null) this.renderer.attachStream(this.stream);

			this.renderer.start();
		}
	}

	public void setStreamRotation(float orientation) {
		previewSurface.setRotation((int)orientation);
	}

	/**
	 * Turning one z-order flag on turns the other off, so applyZOrder never sees both set.
	 */
	public void setZOrderMediaOverlay(boolean on) {
		zOrderMediaOverlay = on;
		if (zOrderMediaOverlay) zOrderOnTop = false;
		applyZOrder();
	}

	public void setZOrderOnTop(boolean on) {
		zOrderOnTop = on;
		if (zOrderOnTop) zOrderMediaOverlay = false;
		applyZOrder();
	}

	public void showDebugView(boolean showDebug) {
		debugVisible = showDebug;
	}

	final void initPublisher() {
		Log.d(TAG, "init publisher renderer ()");

		// An existing surface is only rebound to the current stream, so repeated calls from the
		// timer or getPreviewSurface never add a second child.
		if(previewSurface != null) {

			if (stream != null) {
				stream.setView(previewSurface);
			}

			return;
		}

		// Overrides measuring so the preview keeps the video's aspect instead of stretching to the
		// layout size.
		previewSurface = new SurfaceView(getContext()) {

			private R5VideoView outerView;

			{ outerView = R5VideoView.this; }

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int width;
				int height;

				width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
				height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

				if (streamlessSet || outerView.stream != null) {
					R5VideoSource videoSource = null;
					if (!streamlessSet) {
						videoSource = outerView.stream.getVideoSource();
						scale = outerView.stream.getScaleMode();
					}

					// Only scale modes 0 and 1 are fitted; mode 2 and above, or a stream whose
					// video source is still null, fall back to default measuring.
					if (scale < 2 && (streamlessSet || videoSource != null)) {
						float displayAspect;

						if (videoSource != null ) {
							// A source turned 90 or 270 degrees shows its aspect inverted, so 16:9
							// is treated as 9:16.
							if (videoSource.getOrientation() % 180 == 0) {
								displayAspect = videoSource.getDisplayAspect();
							} else {
								displayAspect = 1 / videoSource.getDisplayAspect();
							}
						}
						else {
							// aspect of the size requested through getPreviewSurface()
							displayAspect = (float)outerView.width / (float)outerView.height;
						}

						float viewAspect = ((float) width * 1f) / ((float) height * 1f);

						// Mode 0 fills the view and overflows one side; mode 1 fits inside it.
						// With displayAspect 1.778 in a 1080x1920 view (aspect 0.5625), mode 0
						// keeps height 1920 and widens to 3413, while mode 1 keeps width 1080 and
						// shortens to 607.
						if ((scale == 0 && viewAspect > displayAspect) ||
								(scale == 1 && viewAspect < displayAspect)) {
							height = (int) ((float) width / displayAspect);
						} else {
							width = (int) ((float) height * displayAspect);
						}

						setMeasuredDimension(width, height);

						return;
					}
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} ;

		if (stream != null) stream.setView(previewSurface);

		// Z-order is set before addView, since a SurfaceView's z-order takes effect when its
		// surface is attached.
		previewSurface.setZOrderOnTop(zOrderOnTop);
		previewSurface.setZOrderMediaOverlay(zOrderMediaOverlay);

		addView(previewSurface, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Runs only while no renderer exists, so a renderer given through setRenderer is never
	 * replaced. The GL view uses OpenGL ES 2 with an 8-bit RGBA config and no depth or stencil;
	 * overrideCoreRenderer false makes the renderer pass 1 to on_draw_frame.
	 */
	final void initSubscriber() {
		if (renderer == null) {
			Log.d(TAG, "initSubscribe() - internal");
			//create a surface view that renders to the GLSurface.
			GLSurfaceView glSurfaceView = new GLSurfaceView(getContext());
			glSurfaceView.setEGLContextClientVersion(2);
			glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
			renderer = new R5VideoViewRenderer(glSurfaceView);
			renderer.overrideCoreRenderer = false;
			addView(glSurfaceView, ViewGroup.LayoutParams.MATCH_PARENT);
			if (stream != null) renderer.attachStream(this.stream);
			renderer.start();
		}
	}

	/**
	 * Targets the preview surface if there is one, otherwise the renderer's GL view; each branch
	 * clears the opposing flag before setting the other.
	 */
	private void applyZOrder() {
		if (previewSurface != null) {
			if (zOrderOnTop) {
				previewSurface.setZOrderMediaOverlay(false);
				previewSurface.setZOrderOnTop(true);
			}
			else if (zOrderMediaOverlay) {
				previewSurface.setZOrderOnTop(false);
				previewSurface.setZOrderMediaOverlay(true);
			}
			else {
				previewSurface.setZOrderMediaOverlay(false);
				previewSurface.setZOrderOnTop(false);
			}
		}
		else if (renderer != null) {
			GLSurfaceView view = renderer.getGLView();
			if (view != null) {
				if (zOrderOnTop) {
					view.setZOrderMediaOverlay(false);
					view.setZOrderOnTop(true);
				}
				else if (zOrderMediaOverlay) {
					view.setZOrderOnTop(false);
					view.setZOrderMediaOverlay(true);
				}
				else {
					view.setZOrderMediaOverlay(false);
					view.setZOrderOnTop(false);
				}
			}
		}
	}

	public SurfaceView getPreviewSurface() { return getPreviewSurface(0,0,0);}

	public SurfaceView getPreviewSurface(int width, int height) {
		return getPreviewSurface(width, height, 0);
	}

	public SurfaceView getPreviewSurface(int width, int height, int scale) {

		this.width = width;
		this.height = height;
		this.scale = scale;
		// Only a nonzero pair switches to streamless sizing, for example 640x480 gives a 1.333
		// aspect when measuring; zeros keep the earlier setting.
		if (width != 0 && height != 0) streamlessSet = true;

		if (previewSurface == null) {
			Log.d(TAG, "getPreviewSurface()");
			initPublisher();
		}
		return(previewSurface);
	}

	private void attachGLView(GLSurfaceView view) {
		if(view != null) {
			view.setZOrderOnTop(zOrderOnTop);
			view.setZOrderMediaOverlay(zOrderMediaOverlay);
			addView(view, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * Cancels any earlier timer and drops the debug overlay so at most one timer runs; the new one
	 * fires every 250 ms after a first 250 ms delay.
	 */
	private void startStatusTimer() {
		if (statusTimer != null) statusTimer.cancel();
		if (debugView != null) {
			removeView(debugView);
			debugView = null;
		}
		statusTimer = new Timer();
		statusTimer.scheduleAtFixedRate(new StatusTimerTask(this), 250, 250);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts the timer only when a stream is attached and a previous detach cancelled the
		// timer.
		if (stream != null && statusTimer == null) startStatusTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Nulling the timer lets onAttachedToWindow tell that it has to start a new one.
		if (statusTimer != null) statusTimer.cancel();
		statusTimer = null;
		super.onDetachedFromWindow();
	}

}
