/*
 * Describes one carousel entry: headline, two subtitles, a target with its link text, a position,
 * a picture, created and last-modified stamps, a start and end time, and a published flag.
 * Instances come from the all-values constructor, the copy constructor, clone, or a Parcel.
 * writeToParcel and the Parcel constructor must keep the same field order. The four dates pass as
 * UTC strings through DateUtils and fall back to the epoch when they cannot be parsed, and the
 * published flag passes as a single byte.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class CarouselItem implements Serializable, Parcelable {

    /**
     * Tag for the log line written when a parcelled date fails to parse.
     */
    private static final String LOG_TAG = CarouselItem.class.getSimpleName();

    /**
     * Rebuilds items from a Parcel through the Parcel constructor and creates arrays of them.
     */
    public static final Parcelable.Creator<CarouselItem> CREATOR = new Parcelable.Creator<CarouselItem>() {
        @Override
        public CarouselItem createFromParcel(Parcel source) {
            return new CarouselItem(source);
        }

        @Override
        public CarouselItem[] newArray(int size) {
            return new CarouselItem[size];
        }
    };

    private static final long serialVersionUID = 3546L;
    /**
     * A boxed Long, so it may be null in memory, but writeToParcel unboxes it through writeLong
     * and needs it non-null there.
     */
    private Long id;
    private String headline;
    private String subtitleOne;
    private String subtitleTwo;
    private String target;
    private String targetText;
    private int position;
    private Date created;
    private Date lastModified;
    private Picture picture;
    private Date start;
    private Date end;
    private boolean isPublished;

    /**
     * Stores each argument as given, so the Dates and the Picture stay shared with the caller.
     */
    public CarouselItem(Long id, String headline, String subtitleOne, String subtitleTwo,
                        String target, String targetText, int position, Date created,
                        Date lastModified, Picture picture, Date start, Date end,
                        boolean isPublished) {
        super();
        this.id = id;
        this.headline = headline;
        this.subtitleOne = subtitleOne;
        this.subtitleTwo = subtitleTwo;
        this.target = target;
        this.targetText = targetText;
        this.position = position;
        this.created = created;
        this.lastModified = lastModified;
        this.picture = picture;
        this.start = start;
        this.end = end;
        this.isPublished = isPublished;
    }

    /**
     * Reports no special contents, such as file descriptors, in the parcelled form.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Copy Constructor
     *
     * @param source CarouselItem object to copy
     */
    public CarouselItem(CarouselItem source) {
        // Dates and the picture are duplicated, so later changes to them in the copy leave the
        // source untouched. created, lastModified, start and end must all be non-null, while a
        // null picture stays null. The id and the strings are shared, and neither can be changed
        // in place.
        this.id = source.id;
        this.headline = source.headline;
        this.subtitleOne = source.subtitleOne;
        this.subtitleTwo = source.subtitleTwo;
        this.target = source.target;
        this.targetText = source.targetText;
        this.position = source.position;
        this.created = new Date(source.created.getTime());
        this.lastModified = new Date(source.lastModified.getTime());
        this.picture = source.picture != null ? new Picture(source.picture) : null;
        this.start = new Date(source.start.getTime());
        this.end = new Date(source.end.getTime());
        this.isPublished = source.isPublished;
    }

    /**
     * Reads fields in the order writeToParcel writes them. Each date string is parsed as UTC; on
     * failure the string is logged and the field is set to Date(0), so one bad date does not stop
     * the rest being read.
     */
    public CarouselItem(Parcel source) {
        // readLong yields a primitive that is boxed into the id, so the id is never null after
        // unparcelling.
        this.id = source.readLong();
        this.headline = source.readString();
        this.subtitleOne = source.readString();
        this.subtitleTwo = source.readString();
        this.target = source.readString();
        this.targetText = source.readString();
        this.position = source.readInt();
        String createdStr = source.readString();
        try {
            this.created = DateUtils.parseUtcDateTime(createdStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + createdStr);
            this.created = new Date(0);
        }
        String lastModifiedStr = source.readString();
        try {
            this.lastModified = DateUtils.parseUtcDateTime(lastModifiedStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + lastModifiedStr);
            this.lastModified = new Date(0);
        }
        // Comes back null when null was written.
        this.picture = source.readParcelable(Picture.class.getClassLoader());
        String startStr = source.readString();
        try {
            this.start = DateUtils.parseUtcDateTime(startStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + startStr);
            this.start = new Date(0);
        }
        String endStr = source.readString();
        try {
            this.end = DateUtils.parseUtcDateTime(endStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + endStr);
            this.end = new Date(0);
        }
        // Any nonzero byte means published.
        this.isPublished = source.readByte() != 0;
    }

    public Date getCreated() {
        return created;
    }

    public Date getEnd() {
        return end;
    }

    public String getHeadline() {
        return headline;
    }

    public Long getId() {
        return id;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public Picture getPicture() {
        return picture;
    }

    public int getPosition() {
        return position;
    }

    public Date getStart() {
        return start;
    }

    public String getSubtitleOne() {
        return subtitleOne;
    }

    public String getSubtitleTwo() {
        return subtitleTwo;
    }

    public String getTarget() {
        return target;
    }

    public String getTargetText() {
        return targetText;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPublished(boolean isPublished) {
        this.isPublished = isPublished;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setSubtitleOne(String subtitleOne) {
        this.subtitleOne = subtitleOne;
    }

    public void setSubtitleTwo(String subtitleTwo) {
        this.subtitleTwo = subtitleTwo;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTargetText(String targetText) {
        this.targetText = targetText;
    }

    /**
     * Writes fields in the exact order the Parcel constructor reads them, with dates as UTC
     * strings; flags is passed on to the picture.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.headline);
        dest.writeString(this.subtitleOne);
        dest.writeString(this.subtitleTwo);
        dest.writeString(this.target);
        dest.writeString(this.targetText);
        dest.writeInt(this.position);
        dest.writeString(DateUtils.formatUtcDateTime(this.created));
        dest.writeString(DateUtils.formatUtcDateTime(this.lastModified));
        dest.writeParcelable(this.picture, flags);
        dest.writeString(DateUtils.formatUtcDateTime(this.start));
        dest.writeString(DateUtils.formatUtcDateTime(this.end));
        // Writes 1 for published and 0 otherwise, matching the nonzero check on read.
        dest.writeByte(this.isPublished ? (byte) 1 : (byte) 0);
    }

    /**
     * Builds a new item through the all-values constructor, so, unlike the copy constructor, it
     * shares the same Date and Picture objects with this one, and a change made inside any of them
     * shows in both. It does not call super.clone.
     */
    @Override
    public CarouselItem clone() {
        return new CarouselItem(this.id, this.headline, this.subtitleOne, this.subtitleTwo, this.target, this.targetText,
                this.position, this.created, this.lastModified, this.picture, this.start, this.end, this.isPublished);
    }
}
