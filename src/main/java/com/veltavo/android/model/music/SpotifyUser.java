/*
 * Holds a user's id and display name and carries them between Android components as a Parcelable.
 * CREATOR calls the protected Parcel constructor, which reads the two strings back in the order
 * writeToParcel writes them, so those two methods must change together.
 */
package com.veltavo.android.model.music;

import android.os.Parcel;
import android.os.Parcelable;

public class SpotifyUser implements Parcelable {
    public static final Parcelable.Creator<SpotifyUser> CREATOR = new Parcelable.Creator<SpotifyUser>() {
        @Override
        public SpotifyUser createFromParcel(Parcel source) {
            return new SpotifyUser(source);
        }

        @Override
        public SpotifyUser[] newArray(int size) {
            return new SpotifyUser[size];
        }
    };
    private String userId;
    private String displayName;

    public SpotifyUser(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.displayName);
    }

    /**
     * Protected, so code outside the package that is not a subclass reaches it only through
     * CREATOR.
     */
    protected SpotifyUser(Parcel source) {
        this.userId = source.readString();
        this.displayName = source.readString();
    }
}
