// Stand-in for Twitter Kit (core): the statuses endpoints. Statuses live in memory (a status not seen
// before starts with no likes or retweets); retweets change them; posting (update) fails, as Twitter
// can't be reached here.
package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.models.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class StatusesService {
    private static final Map<Long, o> statuses = new HashMap<>();

    /** The held status, created on first use; callers get copies. */
    static synchronized o status(long id) {
        // Any id gets a status here, even one never posted, whereas Twitter answers an unknown id
        // with an error.
        return statuses.computeIfAbsent(id, k -> {
            o s = new o();
            s.id = k;
            s.f = 0;
            return s;
        });
    }

    static o copy(o s) {
        o c = new o();
        c.id = s.id;
        c.f = s.f;
        c.g = s.g;
        c.l = s.l;
        c.v = s.v;
        c.w = s.w;
        c.z = s.z;
        c.C = s.C;
        return c;
    }

    public Call<o> update(String status, Long inReplyToStatusId, Boolean possiblySensitive, Double latitude,
                          Double longitude, String placeId, Boolean displayCoordinates, Boolean trimUser,
                          String mediaIds) {
        return TwitterApiClient.unavailable();
    }

    public Call<o> retweet(Long id, Boolean trimUser) {
        synchronized (StatusesService.class) {
            o s = status(id);
            // A repeated retweet leaves the count unchanged here; the Twitter API answers it with
            // an error instead.
            if (!s.w) {
                s.w = true;
                s.v++;
            }
            return TwitterApiClient.answer(copy(s));
        }
    }

    public Call<o> unretweet(Long id, Boolean trimUser) {
        synchronized (StatusesService.class) {
            o s = status(id);
            if (s.w) {
                s.w = false;
                s.v--;
            }
            return TwitterApiClient.answer(copy(s));
        }
    }

    public Call<List<o>> lookup(String ids, Boolean includeEntities, Boolean trimUser, Boolean map) {
        List<o> found = new ArrayList<>();
        for (String id : ids.split(",")) {
            found.add(copy(status(Long.parseLong(id.trim()))));
        }
        return TwitterApiClient.answer(found);
    }
}
