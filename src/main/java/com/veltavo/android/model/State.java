/*
 * Holds one state or province and the id of its country, and moves between components as a Parcel
 * or through Java serialization; the short name is the only field read through a getter.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A state or province of a country, with its full and short names (e.g. "Alberta", "AB").
 */
public class State implements Parcelable, Serializable {
    private static final long serialVersionUID = 0L;

    private long id;
    private long countryId;
    private String name;
    private String shortName;

    public State(long id, long countryId, String name, String shortName) {
        this.id = id;
        this.countryId = countryId;
        this.name = name;
        this.shortName = shortName;
    }

    public State(State state) {
        this(state.id, state.countryId, state.name, state.shortName);
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.countryId);
        dest.writeString(this.name);
        dest.writeString(this.shortName);
    }

    public State(Parcel in) {
        // Arguments are evaluated left to right, so the first long read is the id and the second
        // is the country id, matching writeToParcel. Both are longs, so swapping them would go
        // unnoticed.
        this(in.readLong(), in.readLong(), in.readString(), in.readString());
    }

    public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
        @Override
        public State createFromParcel(Parcel source) {
            return new State(source);
        }

        @Override
        public State[] newArray(int size) {
            return new State[size];
        }
    };
}
