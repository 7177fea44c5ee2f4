// Stand-in for the Spotify player library: the player's login and connection events.
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Error error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
