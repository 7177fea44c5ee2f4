// Stand-in for Twitter Kit (core): the statuses endpoints; each call fails (no Twitter API here).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.o;

import java.util.List;

import retrofit2.Call;

public class StatusesService {
    public Call<o> update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                          Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                          String mediaIds) {
        return TwitterApiClient.unavailable();
    }

    public Call<o> retweet(Long id, Boolean trimUser) {
        return TwitterApiClient.unavailable();
    }

    public Call<o> unretweet(Long id, Boolean trimUser) {
        return TwitterApiClient.unavailable();
    }

    public Call<List<o>> lookup(String ids, Boolean includeEntities, Boolean trimUser, Boolean map) {
        return TwitterApiClient.unavailable();
    }
}
