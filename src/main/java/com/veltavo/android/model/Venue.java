/*
 * Holds one place in either its short form or its detailed form, and moves between components as a
 * Parcel or through Java serialization. The detailed constructor first runs the short one and then
 * sets the extra fields, and the copy constructor passes every field to the detailed one. Parcels
 * always carry all twelve fields, so a short-form venue round-trips with its extras at their
 * defaults.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A place a memory can be tied to. The short form (from a memory) has only the id, name, address,
 * city and position; the detailed form (from a venue search) adds the rest.
 */
public class Venue implements Parcelable, Serializable {
    private static final long serialVersionUID = 0L;

    private String id;
    private String name;
    private String address;
    private String city;
    private double latitude;
    private double longitude;
    private String category;
    private Image image;
    private int distance;
    private String phone;
    private int numMemories;
    private boolean hasCalendar;

    /**
     * Short form: category, image and phone stay null, distance and numMemories stay 0, and
     * hasCalendar stays false.
     */
    public Venue(String id, String name, String address, String city, double latitude,
                 double longitude) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Venue(String id, String name, String address, String city, double latitude,
                 double longitude, String category, Image image, int distance, String phone,
                 int numMemories, boolean hasCalendar) {
        this(id, name, address, city, latitude, longitude);
        this.category = category;
        this.image = image;
        this.distance = distance;
        this.phone = phone;
        this.numMemories = numMemories;
        this.hasCalendar = hasCalendar;
    }

    /**
     * Copy constructor; the Image is shared with the source.
     */
    public Venue(Venue venue) {
        this(venue.id, venue.name, venue.address, venue.city, venue.latitude, venue.longitude,
                venue.category, venue.image, venue.distance, venue.phone, venue.numMemories,
                venue.hasCalendar);
    }

    public String getAddress() {
        return address;
    }

    public String getCategory() {
        return category;
    }

    /**
     * @return distance from the searched position, in metres.
     */
    public int getDistance() {
        return distance;
    }

    public String getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All twelve fields are written in declaration order, a short-form venue included; the
        // Parcel constructor reads them back in this order, so the two must change together.
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.category);
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.distance);
        dest.writeString(this.phone);
        dest.writeInt(this.numMemories);
        // hasCalendar is stored as a byte, 1 for true and 0 for false; reading treats only 1 as
        // true.
        dest.writeByte((byte) (this.hasCalendar ? 1 : 0));
    }

    /**
     * Assigns the fields directly instead of calling the detailed constructor, reading each one in
     * the order writeToParcel wrote it.
     */
    public Venue(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.category = in.readString();
        // image is a nested Parcelable, so it comes back null when a short-form venue was written.
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.distance = in.readInt();
        this.phone = in.readString();
        this.numMemories = in.readInt();
        this.hasCalendar = in.readByte() == 1;
    }

    /**
     * Rebuilds Venue objects and arrays from a Parcel for Android.
     */
    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
}
