/*
 * Carries the points earned by one prediction, keyed by its own id plus event and team ids, with a
 * type, title, count of correct picks, a right-order flag and the point total. The object is
 * mutable through setters and can be passed between Android components either by parceling or by
 * Java serialization. Both parcel paths depend on the field order used in writeToParcel.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PredictionPoints implements Parcelable, Serializable {

    /**
     * Class simple name, usable as a log tag.
     */
    public static final String TAG = PredictionPoints.class.getSimpleName();

    private long id;
    private long eventId;
    private long teamId;
    private String type;
    private String title;
    private int numCorrect;
    private boolean inRightOrder;
    private int points;

    public PredictionPoints(long id, long eventId, long teamId, String type, String title, int numCorrect, boolean inRightOrder, int points) {
        this.id = id;
        this.eventId = eventId;
        this.teamId = teamId;
        this.type = type;
        this.title = title;
        this.numCorrect = numCorrect;
        this.inRightOrder = inRightOrder;
        this.points = points;
    }

    public long getEventId() {
        return eventId;
    }

    public long getId() {
        return id;
    }

    public int getNumCorrect() {
        return numCorrect;
    }

    public int getPoints() {
        return points;
    }

    public long getTeamId() {
        return teamId;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isInRightOrder() {
        return inRightOrder;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInRightOrder(boolean inRightOrder) {
        this.inRightOrder = inRightOrder;
    }

    public void setNumCorrect(int numCorrect) {
        this.numCorrect = numCorrect;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.eventId);
        dest.writeLong(this.teamId);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeInt(this.numCorrect);
        // The flag goes into the parcel as one byte, 1 for true and 0 for false.
        dest.writeByte(this.inRightOrder ? (byte) 1 : (byte) 0);
        dest.writeInt(this.points);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them: three longs, two strings, an
     * int, a byte and an int. Reordering on only one side shifts every later value and corrupts
     * the object.
     */
    protected PredictionPoints(Parcel in) {
        this.id = in.readLong();
        this.eventId = in.readLong();
        this.teamId = in.readLong();
        this.type = in.readString();
        this.title = in.readString();
        this.numCorrect = in.readInt();
        // Any non-zero byte reads as true, so the 1 written by writeToParcel comes back as true.
        this.inRightOrder = in.readByte() != 0;
        this.points = in.readInt();
    }

    /**
     * Found by name when a PredictionPoints or an array of them is read from a Parcel.
     */
    public static final Creator<PredictionPoints> CREATOR = new Creator<PredictionPoints>() {
        @Override
        public PredictionPoints createFromParcel(Parcel source) {
            return new PredictionPoints(source);
        }

        @Override
        public PredictionPoints[] newArray(int size) {
            return new PredictionPoints[size];
        }
    };

}
