// Stand-in for the Spotify authentication library: what the app asks the login for.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    final String clientId;
    final AuthenticationResponse.Type responseType;
    final String redirectUri;
    final String[] scopes;
    final boolean showDialog;

    AuthenticationRequest(Builder b) {
        clientId = b.clientId;
        responseType = b.responseType;
        redirectUri = b.redirectUri;
        scopes = b.scopes;
        showDialog = b.showDialog;
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type responseType;
        private final String redirectUri;
        private String[] scopes;
        private boolean showDialog;

        /**
         * Arguments are kept here without checks; the Spotify library's builder rejects a null
         * client ID, response type or redirect URI with IllegalArgumentException.
         */
        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            this.showDialog = showDialog;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
