/*
 * Holds an album's metadata, owner, artwork and ordered track list, and lets it move between
 * Android components as a Parcelable or through Java serialization. writeToParcel and the Parcel
 * constructor form a pair that must handle the same fields in the same order. Nested User, Picture
 * and AlbumTrack values go through their own Parcelable code. The release date travels as UTC text
 * built by DateUtils.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.music.DatedMusicItem;
import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Album extends DatedMusicItem implements Parcelable, Serializable {
    private static final String LOG_TAG = Track.class.getSimpleName();

    private long id;
    private Long teamId;
    private String title;
    private boolean isMembersOnly;
    private boolean isProcessing;
    private boolean isPublished;
    private User user;
    private Picture artwork;
    private List<AlbumTrack> tracks;
    private boolean isExplicit;

    public Album(long id, Date released, Long teamId, String title, boolean isMembersOnly, boolean isProcessing, boolean isPublished, User user, Picture artwork, List<AlbumTrack> tracks, boolean isExplicit) {
        this.id = id;
        // released has no declaration in this class, so it is the field inherited from
        // DatedMusicItem; the Parcel constructor fills it the same way.
        this.released = released;
        this.teamId = teamId;
        this.title = title;
        this.isMembersOnly = isMembersOnly;
        this.isProcessing = isProcessing;
        this.isPublished = isPublished;
        this.user = user;
        this.artwork = artwork;
        this.tracks = tracks;
        this.isExplicit = isExplicit;
    }
    public Picture getArtwork() {
        return artwork;
    }

    public long getId() {
        return id;
    }

    /**
     * The no-argument SimpleDateFormat uses the device's default locale and time zone, so the year
     * is the local year of the release instant.
     */
    public String getReleasedYear() {
        return new SimpleDateFormat("yyyy").format(released);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller that edits it changes this album.
     */
    public List<AlbumTrack> getTracks() {
        return tracks;
    }

    public boolean isExplicit() {
        return isExplicit;
    }

    public boolean isMembersOnly() {
        return isMembersOnly;
    }

    /**
     * Android looks up this static CREATOR field to rebuild Album objects from a parcel; it only
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is a contract: the Parcel constructor reads id, date, teamId, title, three
        // flag bytes, user, artwork, tracks and the explicit flag in exactly this sequence, so any
        // change must be made on both sides.
        out.writeLong(id);
        out.writeString(DateUtils.formatUtcDateTime(released));
        // teamId is a boxed Long written with writeValue, so a null teamId is kept as null.
        out.writeValue(teamId);
        out.writeString(title);
        // Each boolean takes one byte, 1 for true and 0 for false; the reader treats any non-zero
        // byte as true.
        out.writeByte((byte) (isMembersOnly ? 1 : 0));
        out.writeByte((byte) (isProcessing ? 1 : 0));
        out.writeByte((byte) (isPublished ? 1 : 0));
        out.writeParcelable(user, flags);
        out.writeParcelable(artwork, flags);
        out.writeTypedList(tracks);
        out.writeByte((byte) (isExplicit ? 1 : 0));
    }

    // Restores an album from a parcel written by writeToParcel
    public Album(Parcel in) {
        id = in.readLong();
        String dateString = in.readString();
        try {
            // If the stored text cannot be parsed, released falls back to new Date(0), the Unix
            // epoch, so getReleasedYear then reports 1970 in UTC, or 1969 in zones west of it.
            released = DateUtils.parseUtcDateTime(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
            released = new Date(0);
        }
        teamId = (Long) in.readValue(Long.class.getClassLoader());
        title = in.readString();
        isMembersOnly = in.readByte() != 0;
        isProcessing = in.readByte() != 0;
        isPublished = in.readByte() != 0;
        user = in.readParcelable(User.class.getClassLoader());
        artwork = in.readParcelable(Picture.class.getClassLoader());
        // readTypedList fills an existing list, so an empty ArrayList must exist first; each
        // element is rebuilt through AlbumTrack.CREATOR.
        tracks = new ArrayList<AlbumTrack>();
        in.readTypedList(tracks, AlbumTrack.CREATOR);
        isExplicit = in.readByte() != 0;
    }
}
