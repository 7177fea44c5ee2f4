/*
 * Holds one track's id, name, track number, first artist name and explicit flag, as produced by
 * SpotifyTrackParser. It also has two mutable fields, downloadPath and saved, which are set after
 * construction through their setters. It moves between Android components as a Parcelable, and the
 * Parcel constructor reads fields back in the order writeToParcel writes them.
 */
package com.veltavo.android.model.music;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotifyTrack implements Parcelable {
    public static final Parcelable.Creator<SpotifyTrack> CREATOR = new Parcelable.Creator<SpotifyTrack>() {
        @Override
        public SpotifyTrack createFromParcel(Parcel source) {
            return new SpotifyTrack(source);
        }

        @Override
        public SpotifyTrack[] newArray(int size) {
            return new SpotifyTrack[size];
        }
    };
    private String name;
    private String artistName;
    private String trackId;
    private String trackNumber;
    private boolean explicit;
    /**
     * Not set by the constructor, so it stays null until setDownloadPath is called.
     */
    private String downloadPath;

    /**
     * Starts false and changes only through setSaved or when the track is read from a Parcel.
     */
    private boolean saved;

    public SpotifyTrack(String trackId, String name, String trackNumber, String artistName, boolean explicit) {
        this.trackId = trackId;
        this.name = name;
        this.trackNumber = trackNumber;
        this.artistName = artistName;
        this.explicit = explicit;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getTrackId() {
        return trackId;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public String getName() {
        return name;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.trackId);
        dest.writeString(this.name);
        dest.writeString(this.trackNumber);
        dest.writeString(this.artistName);
        // Each boolean goes into the Parcel as one byte, 1 for true and 0 for false.
        dest.writeByte(this.saved ? (byte) 1 : (byte) 0);
        dest.writeByte(this.explicit ? (byte) 1 : (byte) 0);
    }

    /**
     * The read order must match writeToParcel exactly: four strings, then saved, then explicit.
     * Swapping the two byte reads would exchange the flags.
     */
    public SpotifyTrack(Parcel source) {
        this.trackId = source.readString();
        this.name = source.readString();
        this.trackNumber = source.readString();
        this.artistName = source.readString();
        // Any nonzero byte counts as true.
        this.saved = source.readByte() != 0;
        this.explicit = source.readByte() != 0;
    }
}
