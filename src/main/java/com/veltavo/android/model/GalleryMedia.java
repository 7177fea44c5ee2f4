/*
 * Holds one gallery picture or video with its like and comment state, decodes itself from gallery
 * JSON through GalleryMediaParser, and moves between Android components as a Parcel or through
 * Java serialization. Items from the server come from the full constructor, while an item to
 * upload is built empty and filled through the setters. The like and comment accessors override
 * ApiModel, so shared timeline code can change counts and lists without knowing the concrete type.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A gallery item (a picture or a video) with its comments and likes. A new item built with the
 * empty constructor is filled through the setters and then uploaded; -1 as its event id means it
 * belongs to no event.
 */
public class GalleryMedia extends ApiModel implements Parcelable, Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * Server id, and the only field equals compares.
     */
    private long id;
    private String caption;
    private String type;
    private String sizing;
    private Date datetime;
    private Picture picture;
    private Video video;
    private int numComments;
    private List<Comment> comments;
    private int numLikes;
    private boolean hasLiked;
    /**
     * The full constructor does not set this, so it stays 0 there until setEventId is called.
     */
    private long eventId;

    public GalleryMedia() {
    }

    public GalleryMedia(long id, String caption, String type, String sizing, Date datetime,
                        Picture picture, Video video, int numComments, List<Comment> comments,
                        int numLikes, boolean hasLiked) {
        this.id = id;
        this.caption = caption;
        this.type = type;
        this.sizing = sizing;
        this.datetime = datetime;
        this.picture = picture;
        this.video = video;
        this.numComments = numComments;
        this.comments = comments;
        this.numLikes = numLikes;
        this.hasLiked = hasLiked;
    }

    @Override
    public String getApiEndpoint() {
        return "gallery/";
    }

    @Override
    public ApiModel decodeJSON(JSONObject jsonObject) throws JSONException {
        return GalleryMediaParser.parseGalleryMedia(jsonObject);
    }

    @Override
    public boolean equals(ApiModel model) {
        // Two models match when both are GalleryMedia with the same id, whatever their captions,
        // counts or comments.
        return model instanceof GalleryMedia && model.getId() == this.getId();
    }

    @Override
    public long getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    @Override
    public int getCommentCount() {
        return numComments;
    }

    @Override
    public List<Comment> getComments() {
        return comments;
    }

    public Date getDatetime() {
        return datetime;
    }

    public long getEventId() {
        return eventId;
    }

    @Override
    public int getLikeCount() {
        return numLikes;
    }

    public Picture getPicture() {
        return picture;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void setCommentCount(int commentCount) {
        this.numComments = commentCount;
    }

    @Override
    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    @Override
    public void setHasLiked(boolean hasLiked) {
        this.hasLiked = hasLiked;
    }

    @Override
    public void setLikeCount(int likeCount) {
        this.numLikes = likeCount;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean supportsComments() {
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out in declaration order, and the Parcel constructor reads them back in
        // exactly this order; adding or moving a field means changing both, or every later field
        // is read from the wrong bytes.
        dest.writeLong(this.id);
        dest.writeString(this.caption);
        dest.writeString(this.type);
        dest.writeString(this.sizing);
        dest.writeSerializable(this.datetime);
        dest.writeParcelable(this.picture, flags);
        dest.writeParcelable(this.video, flags);
        dest.writeInt(this.numComments);
        dest.writeTypedList(this.comments);
        dest.writeInt(this.numLikes);
        // hasLiked is stored as a byte, 1 for true and 0 for false.
        dest.writeByte((byte) (this.hasLiked ? 1 : 0));
        dest.writeLong(this.eventId);
    }

    public GalleryMedia(Parcel in) {
        this.id = in.readLong();
        this.caption = in.readString();
        this.type = in.readString();
        this.sizing = in.readString();
        this.datetime = (Date) in.readSerializable();
        this.picture = in.readParcelable(Picture.class.getClassLoader());
        this.video = in.readParcelable(Video.class.getClassLoader());
        this.numComments = in.readInt();
        // A new list is assigned before reading, so after unparcelling comments is never null.
        this.comments = new ArrayList<>();
        in.readTypedList(this.comments, Comment.CREATOR);
        this.numLikes = in.readInt();
        // Only the byte 1 reads as true, matching what writeToParcel writes.
        this.hasLiked = in.readByte() == 1;
        this.eventId = in.readLong();
    }

    /**
     * Lets Android rebuild GalleryMedia objects, and arrays of them, from a Parcel through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<GalleryMedia> CREATOR = new Parcelable.Creator<GalleryMedia>() {
        @Override
        public GalleryMedia createFromParcel(Parcel source) {
            return new GalleryMedia(source);
        }

        @Override
        public GalleryMedia[] newArray(int size) {
            return new GalleryMedia[size];
        }
    };
}
