/*
 * Defines the accessors any playable song must supply: its title, url, picture and lyrics.
 */
package com.veltavo.android.model;

public interface Song {
     String getTitle();
     String getUrl();
     Picture getPicture();
     String getLyrics();
}
