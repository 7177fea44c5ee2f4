/*
 * Describes a prize offered for predictions: which event and team it belongs to, its title,
 * description, how many are available and an optional picture. Besides the field constructor it
 * offers a copy constructor and a Parcel constructor, and it can also be Java-serialized.
 * writeToParcel and the Parcel constructor share one field order, which any new field must follow
 * on both sides.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PredictionPrize implements Parcelable, Serializable {

    /**
     * Simple class name, kept for use as a log tag.
     */
    public static final String TAG = PredictionPrize.class.getSimpleName();

    private long id;
    private long eventId;
    private long teamId;
    private String title;
    private String description;
    private int quantity;
    private Picture picture;

    public PredictionPrize(long id, long eventId, long teamId, String title, String description, int quantity, Picture picture) {
        this.id = id;
        this.eventId = eventId;
        this.teamId = teamId;
        this.title = title;
        this.description = description;
        this.quantity = quantity;
        this.picture = picture;
    }

    public String getDescription() {
        return description;
    }

    public long getEventId() {
        return eventId;
    }

    public long getId() {
        return id;
    }

    public Picture getPicture() {
        return picture;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getTeamId() {
        return teamId;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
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
        dest.writeLong(this.eventId);
        dest.writeLong(this.teamId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeInt(this.quantity);
        // The picture may be null; writeParcelable then writes a null marker and the reader
        // restores null.
        dest.writeParcelable(this.picture, flags);
    }

    /**
     * Produces a shallow copy: primitives are copied by value and strings are shared as immutable,
     * but the Picture is the same object as in the source, so changing it through one prize
     * changes it in the other. Passing null throws NullPointerException on the first field read.
     */
    public PredictionPrize(PredictionPrize predictionPrize) {
        this.id = predictionPrize.id;
        this.eventId = predictionPrize.eventId;
        this.teamId = predictionPrize.teamId;
        this.title = predictionPrize.title;
        this.description = predictionPrize.description;
        this.quantity = predictionPrize.quantity;
        this.picture = predictionPrize.picture;
    }

    protected PredictionPrize(Parcel in) {
        this.id = in.readLong();
        this.eventId = in.readLong();
        this.teamId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.quantity = in.readInt();
        // Picture's class loader is needed so the parcel can locate Picture's CREATOR.
        this.picture = in.readParcelable(Picture.class.getClassLoader());
    }

    /**
     * Static CREATOR field required by Parcelable; readers use it to rebuild a single prize or a
     * typed array of them.
     */
    public static final Creator<PredictionPrize> CREATOR = new Creator<PredictionPrize>() {
        @Override
        public PredictionPrize createFromParcel(Parcel source) {
            return new PredictionPrize(source);
        }

        @Override
        public PredictionPrize[] newArray(int size) {
            return new PredictionPrize[size];
        }
    };

}
