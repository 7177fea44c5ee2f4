// Stand-in for Twitter Kit (core): a call's result; the callers read it as data and as a.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;
    public final T a;
    public final retrofit2.Response response;

    public Result(T data, retrofit2.Response response) {
        this.data = data;
        this.a = data;
        this.response = response;
    }
}
