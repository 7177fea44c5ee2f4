// Stand-in for Twitter Kit (core): a signed-in Twitter user (c() is the user id under its minified name).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public long getId() {
        return userId;
    }

    public long getUserId() {
        return userId;
    }

    public long c() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
