/*
 * Holds one venue's id, name, address, city, country, category string and coordinates, and moves
 * it between components as a Parcelable. writeToParcel and the Parcel constructor use the same
 * fixed order, six strings and then two doubles, so a new field must be added to both at the same
 * position.
 */
package com.veltavo.android.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Venue from the Foursquare API. A simple model for the Foursquare JSON, with parcelable
 * for passing it around.
 */
public class FoursquareVenue implements Parcelable
{

    /**
     * Every field is set once by one of the two constructors and never changed afterwards.
     */
    private String venueName, venueAddress, venueCity, venueCountry, venueCategory, venueId;
    /**
     * The coordinates travel in the parcel but have no getters.
     */
    private double latitude, longitude;

    /**
     * Parameter order differs from field order: the id comes first, and the category comes after
     * the country.
     */
    public FoursquareVenue(String venueId, String venueName, String venueAddress, String venueCity, String venueCountry, String venueCategory, double latitude, double longitude)
    {
        this.venueId = venueId;
        this.venueName = venueName;
        this.venueAddress = venueAddress;
        this.venueCategory = venueCategory;
        this.venueCity = venueCity;
        this.venueCountry = venueCountry;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress()
    {
        return venueAddress;
    }

    public String getCity()
    {
        return venueCity;
    }

    public String getId()
    {
        return venueId;
    }

    public String getName()
    {
        return venueName;
    }

    /**
     * Returns the category value passed to the constructor.
     */
    public String getLogoUrl()
    {
        return venueCategory;
    }

    public String getCountry()
    {
        return venueCountry;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(venueId);
        dest.writeString(venueName);
        dest.writeString(venueAddress);
        dest.writeString(venueCity);
        dest.writeString(venueCountry);
        dest.writeString(venueCategory);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);

    }

    /**
     * Android uses CREATOR to rebuild the object when reading a parcel, for example from Intent
     * extras.
     */
    public static final Parcelable.Creator<FoursquareVenue> CREATOR = new Parcelable.Creator<FoursquareVenue>()
    {
        @Override
        public FoursquareVenue createFromParcel(Parcel in)
        {
            return new FoursquareVenue(in);
        }

        @Override
        public FoursquareVenue[] newArray(int size)
        {
            return new FoursquareVenue[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; any mismatch would shift every later field.
     */
    public FoursquareVenue(Parcel in)
    {
        venueId = in.readString();
        venueName = in.readString();
        venueAddress = in.readString();
        venueCity = in.readString();
        venueCountry = in.readString();
        venueCategory = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }
}
