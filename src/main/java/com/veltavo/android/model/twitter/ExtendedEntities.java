/*
 * Holds one extended media entry as built by ExtendedEntitiesParser: its display, expanded, media
 * and plain URLs, its id and type, and an optional VideoInfo. isGif and isVideo classify the entry
 * by its type string. It travels as a Parcelable, with writeToParcel and the Parcel constructor
 * sharing one field order. The copy constructor duplicates VideoInfo, so a copy doesn't share it
 * with the source.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ExtendedEntities implements Parcelable, Serializable {
    public static final Parcelable.Creator<ExtendedEntities> CREATOR = new Parcelable.Creator<ExtendedEntities>() {
        @Override
        public ExtendedEntities createFromParcel(Parcel source) {
            return new ExtendedEntities(source);
        }

        @Override
        public ExtendedEntities[] newArray(int size) {
            return new ExtendedEntities[size];
        }
    };
    private String displayUrl;
    private String expandedUrl;
    private String id;
    private String mediaUrl;
    private String mediaUrlHttps;
    private String type;
    private String url;
    /**
     * Null when the JSON had no usable "video_info" object.
     */
    private VideoInfo videoInfo;

    public ExtendedEntities(String displayUrl, String expandedUrl, String id, String mediaUrl,
            String mediaUrlHttps, String type, String url, VideoInfo videoInfo) {
        this.displayUrl = displayUrl;
        this.expandedUrl = expandedUrl;
        this.id = id;
        this.mediaUrl = mediaUrl;
        this.mediaUrlHttps = mediaUrlHttps;
        this.type = type;
        this.url = url;
        this.videoInfo = videoInfo;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    public String getId() {
        return id;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaUrlHttps() {
        return mediaUrlHttps;
    }

    public String getType() {
        return type;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    /**
     * Matches only the exact type "gif"; "animated_gif" is counted by isVideo instead.
     */
    public boolean isGif() {
        return type.equals("gif");
    }

    /**
     * True for "video" and "animated_gif". Example: type "photo" gives false here and false from
     * isGif. Both checks call equals on type, so they need a non-null type.
     */
    public boolean isVideo() {
        return type.equals("video") || type.equals("animated_gif");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayUrl);
        dest.writeString(expandedUrl);
        dest.writeString(id);
        dest.writeString(mediaUrl);
        dest.writeString(mediaUrlHttps);
        dest.writeString(type);
        dest.writeString(url);
        // writeParcelable also accepts null, and readParcelable returns it as null, so entries
        // without video survive the round trip.
        dest.writeParcelable(videoInfo, flags);
    }

    public ExtendedEntities(ExtendedEntities source) {
        if (source != null) {
            this.displayUrl = source.displayUrl;
            this.expandedUrl = source.expandedUrl;
            this.id = source.id;
            this.mediaUrl = source.mediaUrl;
            this.mediaUrlHttps = source.mediaUrlHttps;
            this.type = source.type;
            this.url = source.url;
            // Only videoInfo is copied deeply; the other fields are immutable Strings and can be
            // shared.
            this.videoInfo = source.videoInfo != null ? new VideoInfo(source.videoInfo) : null;
        }
    }

    public ExtendedEntities(Parcel source) {
        displayUrl = source.readString();
        expandedUrl = source.readString();
        id = source.readString();
        mediaUrl = source.readString();
        mediaUrlHttps = source.readString();
        type = source.readString();
        url = source.readString();
        // The class loader lets Parcel resolve the VideoInfo class when reading the nested object.
        videoInfo = source.readParcelable(VideoInfo.class.getClassLoader());
    }
}
