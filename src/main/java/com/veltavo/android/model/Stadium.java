/*
 * Describes a stadium: name, seating image, venue id, postal address with nested State and Country
 * objects, coordinates and a map image URL. It moves between components as a Parcel, and the
 * Parcel constructor reads exactly the sequence writeToParcel writes. The copy constructor
 * rebuilds the nested objects instead of sharing them.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents a stadium
 *
 */
public class Stadium implements Parcelable, Serializable {
	// Class members
	private static final long serialVersionUID = 0;


	// Member variables
	private long id;
	private String name;
	private Image seating;
	private long venueId;
	private String address;
	private String city;
	private State state;
	private Country country;
	private String zip;
	/**
	 * Latitude and longitude are plain doubles, so an unset stadium reports 0.0, 0.0 rather than
	 * null.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Kept as a URL string alongside the seating Image. It has a getter but no setter, so it stays
	 * as set by a constructor or by unparceling.
	 */
	private String stadiumMapImageUrl;

	/**
	 * Constructor
	 */
	public Stadium(long id, String name, Image seating, long venueId, String address, String city, State state,
	               Country country, String zip, double latitude, double longitude, String stadiumMapImageUrl) {
		this.id = id;
		this.name = name;
		this.seating = seating;
		this.venueId = venueId;
		this.address = address;
		this.city = city;
		this.state = state;
		this.country = country;
		this.zip = zip;
		this.latitude = latitude;
		this.longitude = longitude;
		this.stadiumMapImageUrl = stadiumMapImageUrl;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public Country getCountry() {
		return country;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public Image getSeating() {
		return seating;
	}

	public String getStadiumMapImageUrl() {
		return stadiumMapImageUrl;
	}

	public State getState() {
		return state;
	}

	public long getVenueId() {
		return venueId;
	}

	public String getZip() {
		return zip;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSeating(Image seating) {
		this.seating = seating;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setVenueId(long venueId) {
		this.venueId = venueId;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		// Nested objects are written with writeParcelable, which records their class. The reader
		// can then rebuild each one using the matching class loader.
		dest.writeParcelable(this.seating, flags);
		dest.writeLong(this.venueId);
		dest.writeString(this.address);
		dest.writeString(this.city);
		dest.writeParcelable(this.state, flags);
		dest.writeParcelable(this.country, flags);
		dest.writeString(this.zip);
		dest.writeDouble(this.latitude);
		dest.writeDouble(this.longitude);
		dest.writeString(this.stadiumMapImageUrl);
	}

	public Stadium(Stadium stadium) {
		// A null source leaves every field at its default rather than throwing: ids 0, coordinates
		// 0.0 and all references null.
		if (stadium != null) {
			this.id = stadium.id;
			this.name = stadium.name;
			// Seating, state and country are rebuilt through their own copy constructors, and null
			// stays null. The copy therefore doesn't hold the source's Image, State or Country
			// instances.
			this.seating = (stadium.seating != null) ? new Image(stadium.seating) : null;
			this.venueId = stadium.venueId;
			this.address = stadium.address;
			this.city = stadium.city;
			this.state = (stadium.state != null) ? new State(stadium.state) : null;
			this.country = (stadium.country != null) ? new Country(stadium.country) : null;
			this.zip = stadium.zip;
			this.latitude = stadium.latitude;
			this.longitude = stadium.longitude;
			this.stadiumMapImageUrl = stadium.stadiumMapImageUrl;
		}
	}

	/**
	 * Reads in write order: id, name, seating, venueId, address, city, state, country, zip,
	 * latitude, longitude, map URL. Any mismatch with writeToParcel shifts every later field.
	 */
	public Stadium(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.seating = in.readParcelable(Image.class.getClassLoader());
		this.venueId = in.readLong();
		this.address = in.readString();
		this.city = in.readString();
		this.state = in.readParcelable(State.class.getClassLoader());
		this.country = in.readParcelable(Country.class.getClassLoader());
		this.zip = in.readString();
		this.latitude = in.readDouble();
		this.longitude = in.readDouble();
		this.stadiumMapImageUrl = in.readString();
	}

	public static final Parcelable.Creator<Stadium> CREATOR = new Parcelable.Creator<Stadium>() {
		@Override
		public Stadium createFromParcel(Parcel source) {return new Stadium(source);}

		@Override
		public Stadium[] newArray(int size) {return new Stadium[size];}
	};
}
