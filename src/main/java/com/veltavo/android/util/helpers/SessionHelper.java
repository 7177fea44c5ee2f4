/*
 * A single lookup: the token comes from PrefsStore under the key oauth_token, so whatever writes
 * it must use that key.
 */
package com.veltavo.android.util.helpers;

import android.content.Context;

import com.veltavo.android.util.PrefsStore;

/**
 * The signed-in session outside the API client.
 */
public class SessionHelper {

	/**
	 * The OAuth token the API client saved with its session; "" when nobody is signed in.
	 */
	public static String getToken(Context context) {
		return PrefsStore.getString(context, "oauth_token", "");
	}
}
