/*
 * Represents one track of an album, with its id, URL, title, position and explicit flag, plus
 * lyrics and a picture that are attached later through setters. The title, URL, lyrics and picture
 * are exposed through the Song interface. The track moves between Android components as a
 * Parcelable whose write and read methods must mirror each other.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AlbumTrack implements Parcelable, Serializable, Song {
    private long id;
    private String url;
    private String title;
    private Picture picture;
    private String lyrics;
    private int position;
    private boolean isExplicit;

    /**
     * Picture and lyrics are not set here; they stay null until setPicture and setLyrics are
     * called.
     */
    public AlbumTrack(long id, String url, String title, int position, boolean isExplicit) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.position = position;
        this.isExplicit = isExplicit;
    }

    public long getId() {
        return id;
    }

    @Override
    public String getLyrics() {
        return lyrics;
    }

    @Override
    public Picture getPicture() {
        return picture;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public boolean isExplicit() {
        return isExplicit;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public static final Parcelable.Creator<AlbumTrack> CREATOR = new Parcelable.Creator<AlbumTrack>() {
        @Override
        public AlbumTrack createFromParcel(Parcel in) {
            return new AlbumTrack(in);
        }

        @Override
        public AlbumTrack[] newArray(int size) {
            return new AlbumTrack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match the Parcel constructor: id, url, picture, title, position, explicit
        // byte. Lyrics are not written, so a track rebuilt from a parcel has null lyrics until
        // setLyrics runs again.
        out.writeLong(id);
        out.writeString(url);
        out.writeParcelable(picture, flags);
        out.writeString(title);
        out.writeInt(position);
        out.writeByte((byte) (isExplicit ? 1 : 0));
    }

    // Restores a track from a parcel written by writeToParcel
    protected AlbumTrack(Parcel in) {
        id = in.readLong();
        url = in.readString();
        // A picture written as null by writeParcelable comes back as null here, so the field keeps
        // its null state across the round trip.
        picture = in.readParcelable(Picture.class.getClassLoader());
        title = in.readString();
        position = in.readInt();
        isExplicit = in.readByte() != 0;
    }
}
