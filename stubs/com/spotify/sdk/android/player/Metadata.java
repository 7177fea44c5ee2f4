// Stand-in for the Spotify player library: the track the player holds.
package com.spotify.sdk.android.player;

public class Metadata {
    public Track currentTrack;

    public static class Track {
        public final String uri;

        public Track(String uri) {
            this.uri = uri;
        }
    }
}
