/*
 * Holds one width:height ratio as two ints and moves between components as a Parcel or through
 * Java serialization.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A video's aspect ratio as a width:height pair, e.g. 16:9.
 */
public class AspectRatio implements Parcelable, Serializable {
    /**
     * Declared before the fields, but it only calls the Parcel constructor, so its position has no
     * effect.
     */
    public static final Parcelable.Creator<AspectRatio> CREATOR = new Parcelable.Creator<AspectRatio>() {
        @Override
        public AspectRatio createFromParcel(Parcel source) {
            return new AspectRatio(source);
        }

        @Override
        public AspectRatio[] newArray(int size) {
            return new AspectRatio[size];
        }
    };
    private int width;
    private int height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Reads width before height, the order writeToParcel writes them; for 16:9, the 16 is written
     * and read first.
     */
    public AspectRatio(Parcel source) {
        width = source.readInt();
        height = source.readInt();
    }
}
