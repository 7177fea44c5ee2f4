/*
 * Registers a Twitter user with the server on a background thread once the Twitter profile has
 * arrived. TwitterUserCallback starts the task with its own state. The task picks an email, stores
 * the profile name in the shared static MySeatApiClient.pendingName and builds a form POST from
 * the session's Twitter credentials and the device id. It reports the outcome by posting
 * TwitterCallbacks methods to the main looper, because doInBackground runs off the main thread.
 */
package com.veltavo.android.proxy;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.twitter.TwitterCallbacks;
import com.veltavo.android.util.PrefsStore;
import com.twitter.sdk.android.core.models.User;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Async task to deal with Twitter registration.
 */
class TwitterSignupTask extends AsyncTask<Void, Void, MySeatApiException> {

    final TwitterUserCallback callback;
    final Response<User> response;

    TwitterSignupTask(TwitterUserCallback callback, Response<User> response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    protected MySeatApiException doInBackground(Void... voids) {
        // Retrofit leaves body() null for unsuccessful HTTP responses, so an error status from
        // Twitter also ends up here.
        if (response.body() == null) {
            Log.e("Twitter Signup", "Twitter returned no profile");
            return new MySeatApiException("There was a problem contacting Twitter");
        }

        // Prefer the email passed in; fall back to the one on the Twitter profile.
        final String email;
        if (callback.email == null || callback.email.equals("")) {
            email = response.body().email;
        } else {
            email = callback.email;
        }

        // The profile name is kept on the client and also handed to the
        // callbacks when no email is available.
        MySeatApiClient.pendingName = response.body().name;
        // If neither source gives an email, for example callback.email is "" and the profile email
        // is null, the signup is skipped: the session and name go to onTokenReceived and the task
        // returns null, not an error.
        if (email == null || email.equals("")) {
            Log.e("Twitter Signup", "User has invalid email address associated with account");
            new Handler(callback.client.context.getMainLooper()).post(() -> callback.callbacks.onTokenReceived(callback.session, MySeatApiClient.pendingName));
            return null;
        } else if (MySeatApiClient.pendingName == null || MySeatApiClient.pendingName.equals("")) {
            Log.e("Twitter Signup", "User has invalid name associated with account");
            return new MySeatApiException("There was a problem contacting Twitter");
        }

        // The value from session.c() is sent as twitter_id, and the screen name and the token and
        // secret pair are sent with it.
        final long twitterId = callback.session.c();
        final String twitterScreenName = callback.session.getUserName();
        final String twitterAuthToken = callback.session.getAuthToken().token;
        final String twitterAuthTokenSecret = callback.session.getAuthToken().secret;

        String url = "https://api.service.example/api/v1/";
        url += "users/";
        url += "?client_id=";
        try {
            // Only clientId and clientSecret go in the query string, URL-encoded; every Java
            // platform must support UTF-8, so the catch below is not expected to run.
            url += URLEncoder.encode(MySeatApiClient.clientId, "UTF-8");
            url += "&client_secret=";
            url += URLEncoder.encode(MySeatApiClient.clientSecret, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new MySeatApiException(e);
        }

        // The remaining fields are passed to client.request as name/value pairs, with grant_type
        // fixed to twitter.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("grant_type", "twitter"));
        params.add(new Pair<String, String>("name", MySeatApiClient.pendingName));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("twitter_id", String.valueOf(twitterId)));
        params.add(new Pair<String, String>("twitter_username", twitterScreenName));
        params.add(new Pair<String, String>("twitter_auth_token", twitterAuthToken));
        params.add(new Pair<String, String>("twitter_auth_token_secret", twitterAuthTokenSecret));

        params.add(new Pair<String, String>("device_id", PrefsStore.getDeviceId(callback.client.context).toString()));

        try {
            URL urlObject = new URL(url);
            // Sent as a POST with 201 passed to client.request; a MySeatApiException from here or
            // a bad URL skips the success steps and goes to the catch.
            callback.client.request(urlObject, params, 201, "POST");
            android.util.Log.v(MySeatApiClient.TAG, "Created new Twitter user: " + MySeatApiClient.pendingName);

            // Runs only after the request returns normally: setUserId and flushAnalytics run
            // before the Signup event is logged.
            Analytics.AnalyticsTracker2 tracker = Analytics.tracker;
            tracker.setUserId();
            tracker.flushAnalytics();
            tracker.logEvent("Signup");

            new Handler(callback.client.context.getMainLooper()).post(() -> callback.callbacks.onSessionLoaded(callback.session));
        } catch (MySeatApiException | MalformedURLException error) {
            android.util.Log.e(MySeatApiClient.TAG, "Failed to create with Twitter");
            // Like the success path, onError is posted to the main looper.
            new Handler(callback.client.context.getMainLooper()).post(() -> callback.callbacks.onError(error.getMessage()));
        }

        // Errors are reported through the callbacks, so the result is null here; only the
        // missing-profile, missing-name and encoding cases return an exception.
        return null;
    }
}
