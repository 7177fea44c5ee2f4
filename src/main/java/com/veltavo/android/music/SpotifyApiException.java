/*
 * Checked exception for Spotify calls. statusCode holds the HTTP status for response errors and
 * stays 0 for wrapped causes.
 */
package com.veltavo.android.music;

class SpotifyApiException extends Exception {
    private static final long serialVersionUID = 3;
    private int statusCode = 0;

    public SpotifyApiException(String description, Throwable t) {
        super(description, t);
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public SpotifyApiException(int statusCode, String description) {
        super(description);
        this.statusCode = statusCode;
    }
}
