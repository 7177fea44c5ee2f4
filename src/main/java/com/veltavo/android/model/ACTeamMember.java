/*
 * Pairs one ACTeam with one ACUser, and passes the pair through a Parcel by nesting each object's
 * own Parcel format.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ACTeamMember implements Parcelable, Serializable {

    private ACTeam acTeam;
    private ACUser acUser;

    public ACTeamMember(ACTeam acTeam, ACUser acUser) {
        this.acTeam = acTeam;
        this.acUser = acUser;
    }

    public ACTeam getAcTeam() {
        return acTeam;
    }

    public ACUser getAcUser() {
        return acUser;
    }

    public void setAcTeam(ACTeam acTeam) {
        this.acTeam = acTeam;
    }

    public void setAcUser(ACUser acUser) {
        this.acUser = acUser;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records each object's class along with its contents, and a null member
        // is written as null, so the team and the user may each be absent.
        dest.writeParcelable(this.acTeam, flags);
        dest.writeParcelable(this.acUser, flags);
    }

    /**
     * Deep copy: each non-null member is copied with its own copy constructor, so changes to the
     * copy's team or user do not reach another's. A null member stays null.
     */
    public ACTeamMember(ACTeamMember another) {
        this.acTeam = another.acTeam != null ? new ACTeam(another.acTeam) : null;
        this.acUser = another.acUser != null ? new ACUser(another.acUser) : null;
    }

    /**
     * Reads in the same order writeToParcel wrote, team first; each class loader lets the Parcel
     * find the nested class.
     */
    protected ACTeamMember(Parcel in) {
        this.acTeam = in.readParcelable(ACTeam.class.getClassLoader());
        this.acUser = in.readParcelable(ACUser.class.getClassLoader());
    }

    public static final Creator<ACTeamMember> CREATOR = new Creator<ACTeamMember>() {
        @Override
        public ACTeamMember createFromParcel(Parcel source) {
            return new ACTeamMember(source);
        }

        @Override
        public ACTeamMember[] newArray(int size) {
            return new ACTeamMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
