/*
 * Starts and ends Flurry analytics sessions with a key that is read from GameConfig.getMapUrl on
 * first use and cached in a static field; an empty key makes both calls no-ops.
 */
package com.veltavo.android.proxy;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.veltavo.android.util.prefs.GameConfig;

public class FlurrySession {
    private static String apiKey;

    private static void loadApiKey(Context context) {
        apiKey = GameConfig.getMapUrl(context);
    }

    public static void startSession(Context context) {
        if (apiKey == null) loadApiKey(context);

        if (!apiKey.equals(""))
            new FlurryAgent.Builder().build(context, apiKey);
    }

    public static void endSession(Context context) {
        if (apiKey == null) loadApiKey(context);

        if (!apiKey.equals(""))
            FlurryAgent.onEndSession(context);
    }
}
