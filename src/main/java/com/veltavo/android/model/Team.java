/*
 * Holds a team's identity, names, stadium, logo, social account identifiers and shop settings, and
 * carries them between Android components as a Parcel or through Java serialization. The Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so adding, removing
 * or reordering a field means changing both together. The copy constructor gives the new team its
 * own Stadium and Image instances. The all-arguments constructor keeps the references it is given.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Both transport paths cover the nested objects too: writeParcelable needs Stadium and Image to be
 * Parcelable, and Java serialization fails at runtime with NotSerializableException if a non-null
 * Stadium or Image is not Serializable.
 */
public class Team implements Parcelable, Serializable {

    /**
     * Fixed serialization version; changing it makes data serialized under the old value fail to
     * load with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String fullName;
    private String displayName;
    private String shortName;
    private long id;
    private Stadium stadium;
    private Image logo;
    private String twitterName;
    private String regionName;
    private String name;
    private String instagramBusinessAccountId;
    private String linkedInClientId;
    private String shopifyShopName;
    private String shopifyStorefrontAccessToken;
    private boolean isShopExclusive;

    /**
     * Sets only the id, leaving every reference field null and the exclusive flag false until the
     * setters fill them.
     */
    public Team(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullName() {
        return fullName;
    }

    public long getId() {
        return id;
    }

    public String getInstagramBusinessAccountId() {
        return instagramBusinessAccountId;
    }

    public String getLinkedInClientId() {
        return linkedInClientId;
    }

    public Image getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getShopifyShopName() {
        return shopifyShopName;
    }

    public String getShopifyStorefrontAccessToken() {
        return shopifyStorefrontAccessToken;
    }

    public String getShortName() {
        return shortName;
    }

    public Stadium getStadium() {
        return stadium;
    }

    public String getTwitterName() {
        return twitterName;
    }

    public boolean isShopExclusive() {
        return isShopExclusive;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLogo(Image logo) {
        this.logo = logo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setStadium(Stadium stadium) {
        this.stadium = stadium;
    }

    public void setTwitterName(String twitterName) {
        this.twitterName = twitterName;
    }

    // Parcelable creator
    public static final Creator<Team> CREATOR = new Creator<Team>() {
        // Delegates to the Parcel constructor, so the Parcel must be positioned at data produced
        // by writeToParcel.
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        // Used by the framework when unparcelling Team arrays; the returned slots start out null.
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    // Copy constructor
    public Team(Team team) {
        // A null source is accepted and yields a team with id 0, null fields and the flag false
        // rather than throwing.
        if (team != null) {
            this.id = team.id;
            this.fullName = team.fullName;
            this.displayName = team.displayName;
            this.shortName = team.shortName;
            // Stadium and logo are rebuilt through their own copy constructors, so replacing or
            // editing them on the copy does not reach the source; the strings are immutable and
            // are shared.
            this.stadium = team.stadium != null ? new Stadium(team.stadium) : null;
            this.logo = team.logo != null ? new Image(team.logo) : null;
            this.twitterName = team.twitterName;
            this.regionName = team.regionName;
            this.name = team.name;
            this.instagramBusinessAccountId = team.instagramBusinessAccountId;
            this.linkedInClientId = team.linkedInClientId;
            this.shopifyShopName = team.shopifyShopName;
            this.shopifyStorefrontAccessToken = team.shopifyStorefrontAccessToken;
            this.isShopExclusive = team.isShopExclusive;
        }
    }

    /**
     * Stores every argument as given, with no copying or null checks, so the caller's Stadium and
     * Image stay shared with this team.
     */
    public Team(long id, String fullName, String displayName, String shortName, Stadium stadium,
                Image logo, String twitterName, String regionName, String name, String instagramBusinessAccountId,
                String linkedInClientId, String shopifyShopName, String shopifyStorefrontAccessToken, boolean isShopExclusive) {
        this.id = id;
        this.fullName = fullName;
        this.displayName = displayName;
        this.shortName = shortName;
        this.stadium = stadium;
        this.logo = logo;
        this.twitterName = twitterName;
        this.regionName = regionName;
        this.name = name;
        this.instagramBusinessAccountId = instagramBusinessAccountId;
        this.linkedInClientId = linkedInClientId;
        this.shopifyShopName = shopifyShopName;
        this.shopifyStorefrontAccessToken = shopifyStorefrontAccessToken;
        this.isShopExclusive = isShopExclusive;
    }

    /**
     * Each read consumes what the matching write in writeToParcel produced, so one mismatch shifts
     * every later field onto the wrong data.
     */
    public Team(Parcel in) {
        this.id = in.readLong();
        this.fullName = in.readString();
        this.displayName = in.readString();
        this.shortName = in.readString();
        // Nested models are read with their own class loader so their Creator can be found; a null
        // written by writeParcelable comes back as null.
        this.stadium = in.readParcelable(Stadium.class.getClassLoader());
        this.logo = in.readParcelable(Image.class.getClassLoader());
        this.twitterName = in.readString();
        this.regionName = in.readString();
        this.name = in.readString();
        this.instagramBusinessAccountId = in.readString();
        this.linkedInClientId = in.readString();
        this.shopifyShopName = in.readString();
        this.shopifyStorefrontAccessToken = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        this.isShopExclusive = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire layout that the Parcel constructor reads back field for
        // field.
        dest.writeLong(this.id);
        dest.writeString(this.fullName);
        dest.writeString(this.displayName);
        dest.writeString(this.shortName);
        // The flags are passed on so the nested Stadium and Image write themselves with the same
        // options.
        dest.writeParcelable(this.stadium, flags);
        dest.writeParcelable(this.logo, flags);
        dest.writeString(this.twitterName);
        dest.writeString(this.regionName);
        dest.writeString(this.name);
        dest.writeString(this.instagramBusinessAccountId);
        dest.writeString(this.linkedInClientId);
        dest.writeString(this.shopifyShopName);
        dest.writeString(this.shopifyStorefrontAccessToken);
        dest.writeByte((byte)(this.isShopExclusive ? 1 : 0));
    }
}
