// Stand-in for the Spotify player library: keeps the playback state and fires the callbacks in
// order (login is answered on the main looper, as the SDK answers it later); no audio plays.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class SpotifyPlayer implements Player {
    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    final Config config;
    private final PlaybackState state = new PlaybackState();
    private final Metadata metadata = new Metadata();
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();

    SpotifyPlayer(Config config) {
        this.config = config;
    }

    @Override
    public boolean login(String accessToken) {
        // The token is ignored and every login ends in onLoggedIn; the SDK checks the token and
        // can answer onLoginFailed instead.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionStateCallback c : new ArrayList<>(connectionCallbacks)) {
                c.onLoggedIn();
            }
        });
        return true;
    }

    @Override
    public boolean logout() {
        state.isPlaying = false;
        for (ConnectionStateCallback c : new ArrayList<>(connectionCallbacks)) {
            c.onLoggedOut();
        }
        return true;
    }

    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        // index and positionMs are ignored in this stub, so playback always stands for the uri
        // itself, while the SDK starts at that index of the context and at that position.
        metadata.currentTrack = new Metadata.Track(uri);
        setPlaying(callback, true);
    }

    @Override
    public void pause(OperationCallback callback) {
        setPlaying(callback, false);
    }

    @Override
    public void resume(OperationCallback callback) {
        setPlaying(callback, true);
    }

    private void setPlaying(OperationCallback callback, boolean playing) {
        state.isPlaying = playing;
        callback.onSuccess();
        PlayerEvent event = playing ? PlayerEvent.kSpPlaybackNotifyPlay : PlayerEvent.kSpPlaybackNotifyPause;
        for (NotificationCallback c : new ArrayList<>(notificationCallbacks)) {
            c.onPlaybackEvent(event);
        }
    }

    @Override
    public PlaybackState getPlaybackState() {
        return state;
    }

    @Override
    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    @Override
    public void removeConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.remove(callback);
    }

    @Override
    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    @Override
    public void removeNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.remove(callback);
    }
}
