/*
 * Describes one sized image rendition by URL, width and height, fixed after construction and
 * parcelable for passing between Android components.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InstagramImage implements Parcelable {
    public final static String TAG = InstagramImage.class.getSimpleName();

    private String url;
    private int width;
    private int height;

    public InstagramImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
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
        // Field order here must match the Parcel constructor: url, then width, then height;
        // reordering either side swaps or corrupts values.
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * Protected, so outside code builds instances through CREATOR or the public constructor; reads
     * the three values in the order writeToParcel wrote them.
     */
    protected InstagramImage(Parcel in) {
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Parcelable.Creator<InstagramImage> CREATOR = new Parcelable.Creator<InstagramImage>() {
        @Override
        public InstagramImage createFromParcel(Parcel source) {
            return new InstagramImage(source);
        }

        @Override
        public InstagramImage[] newArray(int size) {
            return new InstagramImage[size];
        }
    };


}
