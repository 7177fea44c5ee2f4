/*
 * Groups the URL and media entities of one piece of content as two lists built by EntitiesParser.
 * It can be passed as a Parcelable, serialized with java.io, or copied through the copy
 * constructor. The copy constructor rebuilds every Url and Media through their own copy
 * constructors, so the copy holds none of the source's objects.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Entities implements Parcelable, Serializable {
    public static final Parcelable.Creator<Entities> CREATOR = new Parcelable.Creator<Entities>() {
        @Override
        public Entities createFromParcel(Parcel source) {
            return new Entities(source);
        }

        @Override
        public Entities[] newArray(int size) {
            return new Entities[size];
        }
    };
    /**
     * Fixes the version id of the serialized form, so that Java deserialization matches data
     * written by this class.
     */
    private static final long serialVersionUID = 1840932157534991849L;
    private List<Url> urls;
    private List<Media> medias;

    public Entities(List<Url> urls, List<Media> medias) {
        this.urls = urls;
        this.medias = medias;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public List<Url> getUrls() {
        return urls;
    }

    public void setMedias(List<Media> medias) {
        this.medias = medias;
    }

    public void setUrls(List<Url> urls) {
        this.urls = urls;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // urls is written before medias, and the Parcel constructor reads them in that same order.
        dest.writeList(urls);
        dest.writeList(medias);
    }

    public Entities(Entities source) {
        // A null source leaves both lists null instead of throwing.
        if (source != null) {
            if (source.urls != null) {
                this.urls = new ArrayList<>();
                for (Url url : source.urls) {
                    this.urls.add(new Url(url));
                }
            }
            if (source.medias != null) {
                this.medias = new ArrayList<>();
                for (Media media : source.medias) {
                    this.medias.add(new Media(media));
                }
            }
        }
    }

    public Entities(Parcel source) {
        // The lists are created first because readList appends into an existing list. The class
        // loaders let Parcel find the Url and Media classes.
        urls = new ArrayList<>();
        source.readList(urls, Url.class.getClassLoader());
        medias = new ArrayList<>();
        source.readList(medias, Media.class.getClassLoader());
    }
}
