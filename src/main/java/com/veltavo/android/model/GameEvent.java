/*
 * Holds one event's title, venue, date string, coordinates and picture, and lets it pass between
 * Android components as a Parcelable. The writer and the Parcel constructor must handle the seven
 * fields in the same order: id, title, venue, date, latitude, longitude, then picture.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GameEvent implements Parcelable {
	
	private long eventId;
	private String title;
	private Picture picture;
	private String venue;
	private String date;
	private double latitude;
	private double longitude;
	
	/**
	 * Leaves every field at its default: null strings and picture, zero id and coordinates.
	 */
	public GameEvent(){}
	
	public String getDate() {
		return date;
	}
	public double getLatitude() {
		return latitude;
	}
	
	public String getVenue() {
		return venue;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public Picture getPicture() {
		return picture;
	}
	
	public String getTitle() {
		return title;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(eventId);
		dest.writeString(title);
		dest.writeString(venue);
		dest.writeString(date);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		// The picture goes last and is read back last with Picture's class loader; Picture's own
		// writer decides its part of the Parcel.
		dest.writeParcelable(picture, flags);
		
		
	}


    public GameEvent(long eventId, String title, String venue, String date, double latitude,
					 double longitude, Picture picture) {
		this.eventId = eventId;
		this.title = title;
		this.venue = venue;
		this.date = date;
		this.latitude = latitude;
		this.longitude = longitude;
		this.picture = picture;
	}

	public GameEvent(Parcel dest){
        this.eventId = dest.readLong();
		this.title = dest.readString();
		this.venue = dest.readString();
		this.date = dest.readString();
		this.latitude = dest.readDouble();
		this.longitude = dest.readDouble();
		this.picture = dest.readParcelable(Picture.class.getClassLoader());
		
	}
	
	/**
	 * Android uses this to rebuild events from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<GameEvent> CREATOR = 
			new Parcelable.Creator<GameEvent>(){

				@Override
				public GameEvent createFromParcel(Parcel source) {
					return new GameEvent(source);
				}

				@Override
				public GameEvent[] newArray(int size) {
					return new GameEvent[size];
				}
		
			};
}
