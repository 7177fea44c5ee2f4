// Stand-in for Twitter Kit (core): the SDK configuration as the app builds it.
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    final Context context;
    final DefaultLogger logger;
    final TwitterAuthConfig authConfig;
    final boolean debug;

    TwitterConfig(Builder b) {
        context = b.context;
        logger = b.logger;
        authConfig = b.authConfig;
        debug = b.debug;
    }

    public static class Builder {
        private final Context context;
        private DefaultLogger logger;
        private TwitterAuthConfig authConfig;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * A null logger or auth config is kept here; Twitter Kit's builder throws
         * IllegalArgumentException for either.
         */
        public Builder logger(DefaultLogger logger) {
            this.logger = logger;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
