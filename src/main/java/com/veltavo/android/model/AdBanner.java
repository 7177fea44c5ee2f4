/*
 * Holds one size of a banner image with its address, and carries it across components as a Parcel
 * or through Java serialization. writeToParcel writes width, height and url, and the private
 * constructor reads them back in that same order, so the two must change together.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One size of an ad's banner image.
 */
public class AdBanner implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    private int width;
    private int height;
    private String url;

    public AdBanner(int width, int height, String url) {
        this.width = width;
        this.height = height;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: width, height, then url.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.url);
    }

    private AdBanner(Parcel in) {
        // Java evaluates arguments left to right, so the first int read is the width and the
        // second the height.
        this(in.readInt(), in.readInt(), in.readString());
    }

    /**
     * Android uses this to rebuild AdBanner objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<AdBanner> CREATOR = new Parcelable.Creator<AdBanner>() {
        @Override
        public AdBanner createFromParcel(Parcel source) {
            return new AdBanner(source);
        }

        @Override
        public AdBanner[] newArray(int size) {
            return new AdBanner[size];
        }
    };
}
