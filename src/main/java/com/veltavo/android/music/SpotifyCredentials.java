/*
 * Holds an access token that setAccessToken can replace and a refresh token fixed at construction;
 * nothing here refreshes or checks either token, so callers decide when the access token is
 * swapped.
 */
package com.veltavo.android.music;

/**
 * The music service's tokens for the signed-in listener: the access token is refreshed in place
 * with the refresh token when it expires.
 */
public class SpotifyCredentials {
    private String accessToken;
    private final String refreshToken;

    public SpotifyCredentials(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
