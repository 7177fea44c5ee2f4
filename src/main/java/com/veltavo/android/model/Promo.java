/*
 * Models a promotional screen entry: a screen title, title, subtitle, description, a target string
 * with its label text, and a picture. It moves between components by parceling or Java
 * serialization, and can be duplicated with a copy constructor that also duplicates the picture.
 * The fields are written and read in one fixed order, so writeToParcel and the Parcel constructor
 * must change together.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Promo implements Parcelable, Serializable {

    private long id;
    private String screenTitle;
    private String title;
    private String subtitle;
    private String description;
    /**
     * Kept as a plain string; this class never parses or checks it.
     */
    private String target;
    private String targetText;
    private Picture picture;

    public Promo(long id, String screenTitle, String title, String subtitle, String description, String target, String targetText, Picture picture) {
        this.id = id;
        this.screenTitle = screenTitle;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.target = target;
        this.targetText = targetText;
        this.picture = picture;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public Picture getPicture() {
        return picture;
    }

    public String getScreenTitle() {
        return screenTitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTarget() {
        return target;
    }

    public String getTargetText() {
        return targetText;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setScreenTitle(String screenTitle) {
        this.screenTitle = screenTitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.screenTitle);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeString(this.description);
        dest.writeString(this.target);
        dest.writeString(this.targetText);
        // Written last, after the long and six strings, and read last in the Parcel constructor; a
        // null picture comes back as null.
        dest.writeParcelable(this.picture, flags);
    }

    /**
     * Strings are shared since they are immutable, while the picture is rebuilt through Picture's
     * copy constructor, so the copy can change its picture without touching the source. The
     * source's picture is handed to that constructor as is, even when null.
     */
    public Promo(Promo promo) {
        this.id = promo.id;
        this.screenTitle = promo.screenTitle;
        this.title = promo.title;
        this.subtitle = promo.subtitle;
        this.description = promo.description;
        this.target = promo.target;
        this.targetText = promo.targetText;
        this.picture = new Picture(promo.picture);
    }

    /**
     * Mirrors writeToParcel: one long, six strings, then the nested parcelable.
     */
    protected Promo(Parcel in) {
        this.id = in.readLong();
        this.screenTitle = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.description = in.readString();
        this.target = in.readString();
        this.targetText = in.readString();
        this.picture = in.readParcelable(Picture.class.getClassLoader());
    }

    /**
     * Required by Parcelable under this exact name for rebuilding instances and arrays from a
     * Parcel.
     */
    public static final Creator<Promo> CREATOR = new Creator<Promo>() {
        @Override
        public Promo createFromParcel(Parcel source) {
            return new Promo(source);
        }

        @Override
        public Promo[] newArray(int size) {
            return new Promo[size];
        }
    };

}
