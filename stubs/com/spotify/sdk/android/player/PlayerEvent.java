// Stand-in for the Spotify player library: the playback events the app handles.
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyPlay,
    kSpPlaybackNotifyPause,
    kSpPlaybackNotifyTrackDelivered
}
