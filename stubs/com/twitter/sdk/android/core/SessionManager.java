// Stand-in for Twitter Kit (core): holds the active session (d() / a() are the minified names of get / clear).
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public T d() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }

    public void a() {
        clearActiveSession();
    }
}
