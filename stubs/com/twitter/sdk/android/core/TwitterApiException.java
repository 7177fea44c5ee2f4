// Stand-in for Twitter Kit (core): a failure answered by the API.
package com.twitter.sdk.android.core;

public class TwitterApiException extends TwitterException {
    public TwitterApiException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
