// Stand-in for Twitter Kit (core): the sign-in client, under its minified name g. Sign-in answers
// cancelled unless a test has called setSignInResult.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class g {
    private static TwitterSession signInResult;

    /** For tests: the session that the next sign-ins answer with (null: cancelled). */
    public static void setSignInResult(TwitterSession session) {
        signInResult = session;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (signInResult == null) {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        } else {
            TwitterCore.getInstance().getSessionManager().setActiveSession(signInResult);
            callback.success(new Result<>(signInResult, null));
        }
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        // Always fails in this stub; the library asks Twitter for the user's email address and can
        // succeed.
        callback.failure(new TwitterException("Email not available"));
    }

    /** Sign-in starts no activity here, so there is no result to take. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
