// Stand-in for the Spotify authentication library: sign-in answers cancelled (an empty response)
// unless a test has called setResponse.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
    private static AuthenticationResponse response;

    /** For tests: the response that the next sign-ins answer with (null: cancelled). */
    public static void setResponse(AuthenticationResponse next) {
        response = next;
    }

    public static Intent createLoginActivityIntent(Activity activity, AuthenticationRequest request) {
        return new Intent("com.spotify.sdk.android.authentication.LOGIN")
                .putExtra("client_id", request.clientId)
                .putExtra("response_type", request.responseType.name())
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("scopes", request.scopes)
                .putExtra("show_dialog", request.showDialog);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        // resultCode and intent are ignored in this stub; the library reads the login's answer
        // from the intent it is given.
        return response != null ? response : new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, null);
    }

    /** No login activity runs here, so there is nothing to stop. */
    public static void stopLoginActivity(Activity activity, int requestCode) {
    }
}
