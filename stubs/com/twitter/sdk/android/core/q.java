// Stand-in for Twitter Kit (core): TwitterCore under its minified name q.
package com.twitter.sdk.android.core;

public class q {
    public static TwitterCore j() {
        return TwitterCore.getInstance();
    }
}
