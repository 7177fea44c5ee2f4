// Stand-in for Twitter Kit (core): the session manager and API client (j/k/d are the minified names of getInstance/getSessionManager/getApiClient).
package com.twitter.sdk.android.core;

public class TwitterCore extends q {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public SessionManager<TwitterSession> k() {
        return sessionManager;
    }

    public TwitterApiClient getApiClient() {
        // A new client on every call in this stub, where the library keeps one client per session.
        return new TwitterApiClient(sessionManager.getActiveSession());
    }

    public TwitterApiClient d() {
        return getApiClient();
    }
}
