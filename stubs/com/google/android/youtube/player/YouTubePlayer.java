// Stand-in for the YouTube Android player: keeps the video it is given (a: load and play, b: cue)
// without playing it.
package com.google.android.youtube.player;

/**
 * An interface in the library; here, a class that the fragment creates itself.
 */
public class YouTubePlayer {
    public interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    String videoId;
    boolean playing;

    public void a(String videoId) {
        this.videoId = videoId;
        playing = true;
    }

    public void b(String videoId) {
        this.videoId = videoId;
        playing = false;
    }
}
