/*
 * A country with an id, a full name and a short name, carried as a Parcel or through Java
 * serialization. writeToParcel writes id, name and short name, and the Parcel constructor reads
 * them back in that order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A country with its full and short names (e.g. "United States", "US").
 */
public class Country implements Parcelable, Serializable {
    private static final long serialVersionUID = 0L;

    private long id;
    private String name;
    private String shortName;

    public Country(long id, String name, String shortName) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
    }

    /**
     * Copies the three fields into a new object; the name strings are shared, not duplicated.
     */
    public Country(Country country) {
        this(country.id, country.name, country.shortName);
    }

    public String getName() {
        return name;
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
        dest.writeString(this.name);
        dest.writeString(this.shortName);
    }

    public Country(Parcel in) {
        // Arguments evaluate left to right, so the reads line up with the id, name and short-name
        // order of writeToParcel.
        this(in.readLong(), in.readString(), in.readString());
    }

    /**
     * Android uses this to rebuild Country objects from a Parcel.
     */
    public static final Parcelable.Creator<Country> CREATOR = new Parcelable.Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel source) {
            return new Country(source);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
