// Stand-in for the Spotify player library: makes a player that keeps its state and plays nothing.
package com.spotify.sdk.android.player;

public class Spotify {
    public static SpotifyPlayer getPlayer(Config config, Object owner, SpotifyPlayer.InitializationObserver observer) {
        SpotifyPlayer player = new SpotifyPlayer(config);
        // onInitialized runs before getPlayer returns here, while the SDK reports initialization
        // later.
        observer.onInitialized(player);
        return player;
    }

    public static void destroyPlayer(Object player) {
    }
}
