/*
 * Holds the URL and size of one image version exactly as given; callers that need numbers must
 * convert width and height themselves, and nothing here checks them.
 */
package com.veltavo.android.model.music;

/**
 * One size of a Spotify image. Width and height are kept as the strings the API gave.
 */
public class SpotifyImage {
    private String url;
    private String width;
    private String height;

    public SpotifyImage(String url, String width, String height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public String getWidth() {
        return width;
    }
}
