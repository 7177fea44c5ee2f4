// Stand-in for Twitter Kit (core): the REST services (i/e are the minified names of the statuses and favorites services); statuses and favorites answer from memory, the other calls fail as Twitter can't be reached here.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.services.AccountService;
import com.twitter.sdk.android.core.services.FavoriteService;
import com.twitter.sdk.android.core.services.SearchService;
import com.twitter.sdk.android.core.services.StatusesService;

import java.io.IOException;
import java.lang.reflect.Proxy;

import retrofit2.Call;

public class TwitterApiClient {
    final TwitterSession session;

    public TwitterApiClient(TwitterSession session) {
        this.session = session;
    }

    public StatusesService getStatusesService() {
        return new StatusesService();
    }

    public StatusesService i() {
        return getStatusesService();
    }

    public FavoriteService e() {
        return new FavoriteService();
    }

    public SearchService getSearchService() {
        return new SearchService();
    }

    public AccountService getAccountService() {
        return new AccountService();
    }

    /** A call that answers with the given body, as a request Twitter accepts does. */
    @SuppressWarnings("unchecked")
    public static <T> Call<T> answer(T body) {
        return (Call<T>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        // The callback runs at once on the calling thread, while retrofit on
                        // Android answers enqueue later on the main thread.
                        case "enqueue":
                            ((retrofit2.Callback<T>) args[0]).onResponse((Call<T>) proxy, retrofit2.Response.success(body));
                            return null;
                        case "execute":
                            return retrofit2.Response.success(body);
                        // These stay false even after execute or enqueue, and the call can run
                        // again, while a retrofit call reports being executed and throws when run
                        // twice.
                        case "isExecuted":
                        case "isCanceled":
                            return false;
                        case "clone":
                            return answer(body);
                        default:
                            return null;
                    }
                });
    }

    /** A call that answers with a failure, as a request to an unreachable host does. */
    @SuppressWarnings("unchecked")
    public static <T> Call<T> unavailable() {
        IOException error = new IOException("Twitter API not available");
        return (Call<T>) Proxy.newProxyInstance(Call.class.getClassLoader(), new Class<?>[]{Call.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "enqueue":
                            ((retrofit2.Callback<T>) args[0]).onFailure((Call<T>) proxy, error);
                            return null;
                        case "execute":
                            throw error;
                        case "isExecuted":
                        case "isCanceled":
                            return false;
                        case "clone":
                            return unavailable();
                        default:
                            return null;
                    }
                });
    }
}
