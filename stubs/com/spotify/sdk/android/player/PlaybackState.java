// Stand-in for the Spotify player library: whether the player is playing.
package com.spotify.sdk.android.player;

public class PlaybackState {
    public boolean isPlaying;
}
