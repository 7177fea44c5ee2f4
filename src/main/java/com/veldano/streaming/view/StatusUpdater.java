/*
 * Runs one status tick for an R5VideoView reached through its timer task. It builds the surface
 * the attached stream's mode needs if that surface is still missing, then shows, refreshes or
 * removes a debug text overlay holding the stream's debug info.
 */
package com.veldano.streaming.view;

import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldano.streaming.R5Stream;

class StatusUpdater implements Runnable {
	private static final String TAG = "R5VideoView";

	final StatusTimerTask timerTask;

	StatusUpdater(StatusTimerTask timerTask) {
		this.timerTask = timerTask;
	}

	@Override
	public void run() {
		String debugString = "";
		if (timerTask.view.stream != null) {
			if (timerTask.view.stream.getStreamMode() == R5Stream.StreamMode.Susbscribe && timerTask.view.renderer == null) {
				Log.d(TAG, "StartTimer() subscriber");
				timerTask.view.initSubscriber();;
			}
			else if ((timerTask.view.stream.getStreamMode() == R5Stream.StreamMode.Publish && timerTask.view.previewSurface == null)) {
				Log.d(TAG, "StartTimer() publisher");
				timerTask.view.initPublisher();
			}
			if (timerTask.view.debugVisible) {
				try {
					// On failure, the overlay shows an empty string for this tick.
					debugString = timerTask.view.stream.getDebugInfo();
				}
				catch (Exception e) {
					Log.e(TAG, "Failed to get debug info");
					e.printStackTrace();
				}
				if (timerTask.view.debugView == null) {
					timerTask.view.debugView = new TextView(timerTask.view.getContext());
					timerTask.view.debugView.setTextColor(Color.WHITE);
					// White text on black at alpha 70 of 255, filling the view and brought in
					// front of the video surfaces.
					timerTask.view.debugView.setBackgroundColor(Color.argb(70, 0, 0, 0));
					timerTask.view.addView(timerTask.view.debugView, ViewGroup.LayoutParams.MATCH_PARENT);
					timerTask.view.bringChildToFront(timerTask.view.debugView);
				}
				timerTask.view.debugView.setText(debugString);
			}
			else if (timerTask.view.debugView != null) {
				// Removing the overlay when hidden means the next visible tick builds a fresh one.
				timerTask.view.removeView(timerTask.view.debugView);
				timerTask.view.debugView = null;
			}
		}
	}
}
