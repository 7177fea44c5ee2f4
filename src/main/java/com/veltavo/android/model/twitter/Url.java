/*
 * Holds one URL entity: the URL as it appeared, its expanded and display forms, and two ints named
 * begin and end. Every field has a setter. It is Parcelable, with writeToParcel and the Parcel
 * constructor sharing one field order, and Serializable with a fixed version id. Its copy
 * constructor is what Entities and Media use for their deep copies.
 */
package com.veltavo.android.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Url implements Parcelable, Serializable {
    public static final Parcelable.Creator<Url> CREATOR = new Parcelable.Creator<Url>() {
        @Override
        public Url createFromParcel(Parcel source) {
            return new Url(source);
        }

        @Override
        public Url[] newArray(int size) {
            return new Url[size];
        }
    };
    /**
     * Keeps the serialized form stable; changing it breaks reading previously serialized Url
     * objects.
     */
    private static final long serialVersionUID = -5710855347958471852L;
    private String url;
    private int begin;
    private int end;
    private String expandedUrl;
    private String displayUrl;

    public Url(String url, int begin, int end, String expandedUrl, String displayUrl) {
        this.url = url;
        this.begin = begin;
        this.end = end;
        this.expandedUrl = expandedUrl;
        this.displayUrl = displayUrl;
    }

    public int getBegin() {
        return begin;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public int getEnd() {
        return end;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setExpandedUrl(String expandedUrl) {
        this.expandedUrl = expandedUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is url, begin, end, expandedUrl, displayUrl, and the Parcel constructor reads
        // the same sequence. Swapping the two ints would exchange begin and end without any error.
        dest.writeString(url);
        dest.writeInt(begin);
        dest.writeInt(end);
        dest.writeString(expandedUrl);
        dest.writeString(displayUrl);
    }

    public Url(Url source) {
        // Every field is a String or an int, so a field-by-field copy doesn't depend on the source
        // afterwards. A null source leaves the strings null and both ints 0.
        if (source != null) {
            this.url = source.url;
            this.begin = source.begin;
            this.end = source.end;
            this.expandedUrl = source.expandedUrl;
            this.displayUrl = source.displayUrl;
        }
    }

    public Url(Parcel source) {
        url = source.readString();
        begin = source.readInt();
        end = source.readInt();
        expandedUrl = source.readString();
        displayUrl = source.readString();
    }
}
