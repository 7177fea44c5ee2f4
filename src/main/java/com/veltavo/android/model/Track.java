/*
 * Holds one track, with its artist, title, url, lyrics, picture, comments, like state and
 * position, and exposes it through the ApiModel and Song contracts. JSON parsing is handed to
 * TrackDecoder. Parcel transport and Java serialization carry the object between components, with
 * the date sent as a UTC string through DateUtils. The Parcel constructor mirrors writeToParcel
 * field for field, so the two must change together. Matching against other ApiModels goes by id.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Track extends ApiModel implements Parcelable, Serializable, Song {

    private long id;
    private List<Comment> comments;
    private Date datetime;
    /**
     * Comment count kept apart from the comments list; getCommentCount reports this number, not
     * the list size.
     */
    private int nbComments;
    private int likeCount;
    private boolean hasLiked;
    private Long teamId;
    private String artist;
    private String title;
    private String url;
    private String message;
    private boolean isMembersOnly;
    private boolean commentsEnabled;
    private Picture picture;
    private int position;
    private String lyrics;

    private static final String TAG = Track.class.getSimpleName();

    /**
     * Reads follow the exact order writeToParcel writes, so any field added there needs a matching
     * read here.
     */
    public Track(Parcel in) {
        this.id = in.readLong();
        // The list is created first because readTypedList fills an existing list, and each Comment
        // is rebuilt with Comment.CREATOR; comments therefore comes back as a list, not null.
        this.comments = new ArrayList<>();
        in.readTypedList(comments, Comment.CREATOR);
        String dateStr = in.readString();
        try {
            this.datetime = DateUtils.parseUtcDateTime(dateStr);
        } catch (ParseException e) {
            Log.e(TAG, "Couldn't parse date: " + dateStr);
            this.datetime = new Date(0);
        }
        this.nbComments = in.readInt();
        this.likeCount = in.readInt();
        // Booleans travel as one byte each; any nonzero value reads as true.
        this.hasLiked = in.readByte() != 0;
        // teamId is read as a boxed value, so a track parcelled without a team id keeps it null.
        this.teamId = (Long) in.readValue(Long.class.getClassLoader());
        this.artist = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.message = in.readString();
        this.isMembersOnly = in.readByte() != 0;
        this.commentsEnabled = in.readByte() != 0;
        this.picture = in.readParcelable(Picture.class.getClassLoader());
        this.position = in.readInt();
        this.lyrics = in.readString();
    }

    @Override
    public ApiModel decodeJSON(JSONObject json) throws JSONException {
        // Parsing goes entirely to TrackDecoder, which receives only the JSON, so this instance's
        // fields play no part in the result.
        return TrackDecoder.decode(json);
    }

    @Override
    public boolean equals(ApiModel obj) {
        // Two tracks match when their ids are equal; any other ApiModel class fails the instanceof
        // test and is unequal.
        return obj instanceof Track && obj.getId() == getId();
    }

    public String getArtist() {
        return artist;
    }

    @Override
    public int getCommentCount() {
        // Returns the stored count, which can differ from the size of getComments.
        return nbComments;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getLikeCount() {
        return likeCount;
    }

    @Override
    public String getLyrics() {
        return lyrics;
    }

    public String getMessage() {
        return message;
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

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    public boolean isMembersOnly() {
        return isMembersOnly;
    }

    @Override
    public void setCommentCount(int nbComments) {
        this.nbComments = nbComments;
    }

    @Override
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getApiEndpoint() {
        // Endpoint segment used for track requests.
        return "tracks/";
    }

    // Parcelable creator
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Stores every argument as given, with no copying or null checks, so the comments list, Date
     * and Picture stay shared with the caller.
     */
    public Track(long id, List<Comment> comments, Date datetime, int nbComments, int likeCount,
                 boolean hasLiked, Long teamId, String artist, String title, String url,
                 String message, boolean isMembersOnly, boolean commentsEnabled, Picture picture,
                 int position, String lyrics) {
        this.id = id;
        this.comments = comments;
        this.datetime = datetime;
        this.nbComments = nbComments;
        this.likeCount = likeCount;
        this.hasLiked = hasLiked;
        this.teamId = teamId;
        this.artist = artist;
        this.title = title;
        this.url = url;
        this.message = message;
        this.isMembersOnly = isMembersOnly;
        this.commentsEnabled = commentsEnabled;
        this.picture = picture;
        this.position = position;
        this.lyrics = lyrics;
    }

    /**
     * Shallow copy: the comments list, Date and Picture are the same objects as the source's, so
     * mutating one of them shows through both tracks.
     */
    public Track(Track track) {
        this.id = track.id;
        this.comments = track.comments;
        this.datetime = track.datetime;
        this.nbComments = track.nbComments;
        this.likeCount = track.likeCount;
        this.hasLiked = track.hasLiked;
        this.teamId = track.teamId;
        this.artist = track.artist;
        this.title = track.title;
        this.url = track.url;
        this.message = track.message;
        this.isMembersOnly = track.isMembersOnly;
        this.commentsEnabled = track.commentsEnabled;
        this.picture = track.picture;
        this.position = track.position;
        this.lyrics = track.lyrics;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        // Each Comment writes itself through its own writeToParcel and is read back with
        // Comment.CREATOR.
        dest.writeTypedList(this.comments);
        // The date goes out as a UTC string, which the Parcel constructor parses back.
        dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
        dest.writeInt(this.nbComments);
        dest.writeInt(this.likeCount);
        dest.writeByte((byte) (this.hasLiked ? 1 : 0));
        // teamId is a boxed Long written as a value, so a track whose teamId is null
        // parcels as null.
        dest.writeValue(this.teamId);
        dest.writeString(this.artist);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.message);
        dest.writeByte((byte) (this.isMembersOnly ? 1 : 0));
        dest.writeByte((byte) (this.commentsEnabled ? 1 : 0));
        // The flags are passed on so the picture writes itself with the same options; a null
        // picture comes back null.
        dest.writeParcelable(this.picture, flags);
        dest.writeInt(this.position);
        dest.writeString(this.lyrics);
    }
}
