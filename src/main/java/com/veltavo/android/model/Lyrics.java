/*
 * Holds a song's lyric text with album and track ids and a source type, parcelable for passing
 * between Android components and also Serializable.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Lyrics implements Parcelable, Serializable {
	/**
	 * Known values for the type field; the constructor accepts any string and does not check it
	 * against them.
	 */
	public static final String TYPE_MYSEAT = "myseat";
	public static final String TYPE_SPOTIFY = "spotify";
	
	private String lyrics;
	private String albumId;
	private String trackId;
    private String type;

	public Lyrics(String lyrics, String albumId, String trackId, String type) {
		this.lyrics = lyrics;
		this.albumId = albumId;
		this.trackId = trackId;
        this.type = type;
	}
	
	public String getAlbumId() {
		return albumId;
	}
	
	public String getLyrics() {
		return lyrics;
	}
	
	public String getTrackId() {
		return trackId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here, lyrics, albumId, trackId, type, must match the Parcel constructor, which
		// reads the four strings back in turn.
		dest.writeString(lyrics);
		dest.writeString(albumId);
		dest.writeString(trackId);
        dest.writeString(type);
	}
	
	protected Lyrics(Parcel in) {
		lyrics = in.readString();
		albumId = in.readString();
		trackId = in.readString();
        type = in.readString();
	}
		
	/**
	 * Android uses this to rebuild Lyrics through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<Lyrics> CREATOR = new Parcelable.Creator<Lyrics>() {
        @Override
        public Lyrics createFromParcel(Parcel source) {
            return new Lyrics(source);
        }

        @Override
        public Lyrics[] newArray(int size) {
            return new Lyrics[size];
        }
	};
	
}
