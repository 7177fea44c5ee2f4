/*
 * Holds one leaderboard row for predictions, a user with their place, points and count of correct
 * answers, and lets it travel between Android components as a Parcel or through Java
 * serialization. writeToParcel and the Parcel constructor must keep the same field order, because
 * Parcel data carries no field names.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PredictionLeader implements Parcelable, Serializable {

    private int points;
    private int place;
    private int numCorrect;
    private User user;

    public PredictionLeader(int points, int place, int numCorrect, User user) {
        this.points = points;
        this.place = place;
        this.numCorrect = numCorrect;
        this.user = user;
    }

    public int getNumCorrect() {
        return numCorrect;
    }

    public int getPlace() {
        return place;
    }

    public int getPoints() {
        return points;
    }

    public User getUser() {
        return user;
    }

    public void setNumCorrect(int numCorrect) {
        this.numCorrect = numCorrect;
    }

    public void setPlace(int place) {
        this.place = place;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.points);
        dest.writeInt(this.place);
        dest.writeInt(this.numCorrect);
        // The user may be null: writeParcelable records a null marker and readParcelable gives
        // null back.
        dest.writeParcelable(this.user, flags);
    }

    protected PredictionLeader(Parcel in) {
        this.points = in.readInt();
        this.place = in.readInt();
        this.numCorrect = in.readInt();
        // User's class loader lets the parcel find User's CREATOR when unmarshalling.
        this.user = in.readParcelable(User.class.getClassLoader());
    }

    /**
     * Parcelable requires a static field named exactly CREATOR; Parcel and Bundle readers use it
     * to rebuild single instances and typed arrays.
     */
    public static final Creator<PredictionLeader> CREATOR = new Creator<PredictionLeader>() {
        @Override
        public PredictionLeader createFromParcel(Parcel source) {
            return new PredictionLeader(source);
        }

        @Override
        public PredictionLeader[] newArray(int size) {
            return new PredictionLeader[size];
        }
    };

}
