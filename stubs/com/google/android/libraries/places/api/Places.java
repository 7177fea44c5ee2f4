// Stand-in for the Places SDK: keeps the API key; no Places service is reached.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {
    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    /**
     * Does nothing and returns nothing, unlike the SDK, which returns a PlacesClient.
     */
    public static void createClient(Context context) {
    }
}
