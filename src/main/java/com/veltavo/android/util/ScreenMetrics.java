package com.veltavo.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * One shared instance. Every getInstance call re-reads the given activity's display, so width and
 * height follow the current orientation.
 */
public class ScreenMetrics {

	private int width;
	private int height;
	private DisplayMetrics metrics;
	private static ScreenMetrics instance;

	private ScreenMetrics() {
		metrics = new DisplayMetrics();
	}

	/**
	 * Returns -1 for a null context. For example, 16 dip at density 2.0 gives 32 px.
	 */
	public static float dipToPixels(Context context, float dip) {
		if (context == null) {
			return -1;
		}
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		return dip * d.density;
	}

	public static ScreenMetrics getInstance(Activity mContext) {
		if (instance == null) {
			instance = new ScreenMetrics();
		}

		instance.updateMetrics(mContext);

		return instance;
	}

	private void updateMetrics(Activity mContext) {
		WindowManager wm = mContext.getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);

		width = metrics.widthPixels;
		height = metrics.heightPixels;
	}

	/**
	 * @return The height of the screen, in pixels.
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return The width of the screen, in pixels.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return Returns true if the screen orientation is portrait.
	 */
	public boolean isPortrait() {
		// A square screen counts as not portrait.
		return width < height;
	}
}
