// Stand-in for Twitter Kit (core): the favorites endpoints, liking the statuses StatusesService holds.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.o;

import retrofit2.Call;

public class FavoriteService {
    public Call<o> create(Long id, Boolean includeEntities) {
        synchronized (StatusesService.class) {
            o s = StatusesService.status(id);
            // A repeated like leaves the count unchanged here; the Twitter API answers it with an
            // error instead.
            if (!s.g) {
                s.g = true;
                s.f++;
            }
            return TwitterApiClient.answer(StatusesService.copy(s));
        }
    }

    public Call<o> destroy(Long id, Boolean includeEntities) {
        synchronized (StatusesService.class) {
            o s = StatusesService.status(id);
            if (s.g) {
                s.g = false;
                s.f--;
            }
            return TwitterApiClient.answer(StatusesService.copy(s));
        }
    }
}
