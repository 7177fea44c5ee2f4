/*
 * Declares four callbacks for Twitter flows: an error message, a loaded app user, a received
 * session with its verifier, and a loaded session.
 */
package com.veltavo.android.twitter;

import com.veltavo.android.model.User;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Callbacks we care about
 */
public interface TwitterCallbacks {
    public void onError(String errorMessage);
    public void onUserLoaded(User user);
    public void onTokenReceived(TwitterSession session, String verifier);
    public void onSessionLoaded(TwitterSession session);
}
