// Stand-in for the Spotify player library: the player's configuration.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final Context context;
    final String accessToken;
    final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.context = context;
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
