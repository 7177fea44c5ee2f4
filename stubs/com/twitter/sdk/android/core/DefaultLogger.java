// Stand-in for Twitter Kit (core): the log level the SDK would log at.
package com.twitter.sdk.android.core;

public class DefaultLogger {
    final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }
}
