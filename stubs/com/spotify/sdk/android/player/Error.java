// Stand-in for the Spotify player library: the errors the app tells apart by name.
package com.spotify.sdk.android.player;

public enum Error {
    /**
     * Only two of the library's many error values exist in this stub.
     */
    kSpErrorNeedsPremium,
    kSpErrorLoginBadCredentials
}
