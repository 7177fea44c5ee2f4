// Stand-in for Twitter Kit (core): initialisation only keeps the config; no Twitter service is reached.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
