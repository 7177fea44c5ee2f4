/*
 * Holds a video's aspect ratios, its duration in milliseconds and its encoding variants. It
 * travels as a Parcelable using typed lists, which write each element without its class name and
 * read it back through the element type's CREATOR. The copy constructor gives the copy its own
 * lists.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoInfo implements Parcelable, Serializable {
    public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
        @Override
        public VideoInfo createFromParcel(Parcel source) {
            return new VideoInfo(source);
        }

        @Override
        public VideoInfo[] newArray(int size) {
            return new VideoInfo[size];
        }
    };
    private List<AspectRatio> aspectRatios;
    private long durationMillis;
    private List<Variant> variants;

    public VideoInfo(List<AspectRatio> aspectRatios, long durationMillis, List<Variant> variants) {
        this.aspectRatios = aspectRatios;
        this.durationMillis = durationMillis;
        this.variants = variants;
    }

    public List<AspectRatio> getAspectRatios() {
        return aspectRatios;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public List<Variant> getVariants() {
        return variants;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList pairs with readTypedList in the Parcel constructor, and the order is
        // aspect ratios, duration, then variants.
        dest.writeTypedList(aspectRatios);
        dest.writeLong(durationMillis);
        dest.writeTypedList(variants);
    }

    public VideoInfo(VideoInfo source) {
        if (source != null) {
            // The aspect ratios go into a new list, but the AspectRatio objects themselves are
            // shared with the source, unlike the variants, which are copied one by one.
            if (source.aspectRatios != null) {
                this.aspectRatios = new ArrayList<>();
                this.aspectRatios.addAll(source.aspectRatios);
            }
            this.durationMillis = source.durationMillis;
            if (source.variants != null) {
                this.variants = new ArrayList<>();
                for (Variant variant : source.variants) {
                    this.variants.add(new Variant(variant));
                }
            }
        }
    }

    public VideoInfo(Parcel source) {
        // readTypedList fills the list it is given, so each list is created first.
        // AspectRatio.CREATOR and Variant.CREATOR must match the types that were written.
        aspectRatios = new ArrayList<>();
        source.readTypedList(aspectRatios, AspectRatio.CREATOR);
        durationMillis = source.readLong();
        variants = new ArrayList<>();
        source.readTypedList(variants, Variant.CREATOR);
    }
}
