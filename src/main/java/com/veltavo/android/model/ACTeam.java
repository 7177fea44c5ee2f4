/*
 * Holds a team's id, name, year and default flag, and lets a team pass between Android components
 * through a Parcel or through Java serialization.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ACTeam implements Parcelable, Serializable {

    private long id;
    private String name;

    private int year;

    /**
     * Marks the team as the default one; in a Parcel it is written as one byte, 1 for true and 0
     * for false.
     */
    private boolean defaultTeam;

    public ACTeam(long id, String name, int year, boolean defaultTeam) {
        this.id = id;
        this.name = name;
        this.year = year;
        this.defaultTeam = defaultTeam;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getYear() {
        return year;
    }

    public boolean isDefaultTeam() {
        return defaultTeam;
    }

    public void setDefaultTeam(boolean defaultTeam) {
        this.defaultTeam = defaultTeam;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * A Parcel is read back by position, so this field order must match the Parcel constructor
     * exactly: id, name, year, then the default flag.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(year);
        dest.writeByte((byte) (defaultTeam ? 1 : 0));
    }

    /**
     * Field-by-field copy, used by ACTeamMember's copy constructor; team must not be null.
     */
    public ACTeam(ACTeam team) {
        this.id = team.id;
        this.name = team.name;
        this.year = team.year;
        this.defaultTeam = team.defaultTeam;
    }

    /**
     * Any nonzero byte reads back as true.
     */
    protected ACTeam(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.year = in.readInt();
        this.defaultTeam = in.readByte() != 0;
    }

    /**
     * Android calls CREATOR to rebuild ACTeam objects and arrays from a Parcel.
     */
    public static final Creator<ACTeam> CREATOR = new Creator<ACTeam>() {
        @Override
        public ACTeam createFromParcel(Parcel in) {
            return new ACTeam(in);
        }

        @Override
        public ACTeam[] newArray(int size) {
            return new ACTeam[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
