/*
 * Receives the result of the Twitter profile lookup and hands it to TwitterSignupTask, which reads
 * this object's client, callbacks, email and session fields directly.
 */
package com.veltavo.android.proxy;

import com.veltavo.android.twitter.TwitterCallbacks;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback for user profiles given to us by Twitter; starts the signup
 * with the server once the profile arrives.
 */
class TwitterUserCallback implements Callback<User> {

    final MySeatApiClient client;
    final TwitterCallbacks callbacks;
    final String email;
    final TwitterSession session;

    TwitterUserCallback(MySeatApiClient client, String email, TwitterCallbacks callbacks, TwitterSession session) {
        this.client = client;
        this.email = email;
        this.callbacks = callbacks;
        this.session = session;
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {
        // Every HTTP response, successful or not, goes to the task, which runs on the AsyncTask
        // executor and checks itself for a missing body.
        new TwitterSignupTask(this, response).execute((Void[]) null);
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {
        // Network or conversion failures skip the task and pass the throwable's message straight
        // to callbacks.onError.
        callbacks.onError(t.getMessage());
    }
}
