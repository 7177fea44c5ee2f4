// Stand-in for Twitter Kit (core): the favorites endpoints; each call fails (no Twitter API here).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.o;

import retrofit2.Call;

public class FavoriteService {
    public Call<o> create(Long id, Boolean includeEntities) {
        return TwitterApiClient.unavailable();
    }

    public Call<o> destroy(Long id, Boolean includeEntities) {
        return TwitterApiClient.unavailable();
    }
}
