package com.veltavo.android.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;

import com.veltavo.gherbo.R;

/**
 * The score header's background: a left-to-right gradient from the home side to the away side.
 * The app has no colours per team, so the two sides take the theme's primary and secondary
 * colours.
 */
public class TeamGradientDrawable extends GradientDrawable {

	public TeamGradientDrawable(Activity activity, long homeTeamId, long awayTeamId) {
		super(Orientation.LEFT_RIGHT, new int[] {
				activity.getResources().getColor(R.color.theme_primary),
				activity.getResources().getColor(R.color.theme_secondary)});
	}
}
