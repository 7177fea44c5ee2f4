/*
 * Holds one encoding of a video: its bitrate, content type and URL. It has no setters and moves as
 * a Parcelable, with the Parcel constructor reading bitrate, content type and URL in the order
 * writeToParcel writes them. VideoInfo copies each Variant through the copy constructor.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Variant implements Parcelable, Serializable {
    public static final Parcelable.Creator<Variant> CREATOR = new Parcelable.Creator<Variant>() {
        @Override
        public Variant createFromParcel(Parcel source) {
            return new Variant(source);
        }

        @Override
        public Variant[] newArray(int size) {
            return new Variant[size];
        }
    };
    private int bitrate;
    private String contentType;
    private String url;

    public Variant(int bitrate, String contentType, String url) {
        this.bitrate = bitrate;
        this.contentType = contentType;
        this.url = url;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getContentType() {
        return contentType;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitrate);
        dest.writeString(contentType);
        dest.writeString(url);
    }

    public Variant(Variant source) {
        // A null source yields bitrate 0 and null strings instead of throwing.
        if (source != null) {
            this.bitrate = source.bitrate;
            this.contentType = source.contentType;
            this.url = source.url;
        }
    }

    /**
     * Must read in write order: the int first, then the two strings.
     */
    public Variant(Parcel source) {
        bitrate = source.readInt();
        contentType = source.readString();
        url = source.readString();
    }
}
