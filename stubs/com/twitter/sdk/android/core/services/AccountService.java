// Stand-in for Twitter Kit (core): the account endpoint; each call fails (no Twitter API here).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;

public class AccountService {
    public Call<User> verifyCredentials(Boolean includeEntities, Boolean skipStatus, Boolean includeEmail) {
        return TwitterApiClient.unavailable();
    }
}
