/*
 * Wraps the activity's current title in a SpannableString with a TypefaceSpan over its full length
 * and sets it back; a later setTitle replaces the styled title.
 */
package com.veltavo.android.util;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;

/**
 * Gives an activity's action bar title the app font.
 */
public class ActionBarStyler {

	public static void styleTitle(Activity activity) {
		SpannableString title = new SpannableString(activity.getTitle());
		title.setSpan(new TypefaceSpan(activity, "futurabt-bold-opentype.otf"), 0, title.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		activity.setTitle(title);
	}
}
