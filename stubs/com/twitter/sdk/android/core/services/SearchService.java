// Stand-in for Twitter Kit (core): the search endpoint; each call fails (no Twitter API here).
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.m;

import retrofit2.Call;

public class SearchService {
    public Call<m> tweets(String query, String geocode, String lang, String locale, String resultType, Integer count,
                          String until, Long sinceId, Long maxId, Boolean includeEntities) {
        return TwitterApiClient.unavailable();
    }
}
