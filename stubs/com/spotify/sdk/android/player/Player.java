// Stand-in for the Spotify player library: the player as the app drives it.
package com.spotify.sdk.android.player;

public interface Player {
    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent event);

        void onPlaybackError(Error error);
    }

    boolean login(String accessToken);

    boolean logout();

    void playUri(OperationCallback callback, String uri, int index, int positionMs);

    void pause(OperationCallback callback);

    void resume(OperationCallback callback);

    PlaybackState getPlaybackState();

    Metadata getMetadata();

    void addConnectionStateCallback(ConnectionStateCallback callback);

    void removeConnectionStateCallback(ConnectionStateCallback callback);

    void addNotificationCallback(NotificationCallback callback);

    void removeNotificationCallback(NotificationCallback callback);
}
