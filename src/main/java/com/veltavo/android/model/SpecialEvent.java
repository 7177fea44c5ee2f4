/*
 * Carries a special event's id, name and date-time, and is passed between components as a Parcel
 * or serialized. The date crosses the Parcel as UTC text built by DateUtils and is parsed back on
 * arrival. When that text can't be parsed, it falls back to the epoch.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * Represents a special event
 *
 */
public class SpecialEvent implements Serializable, Parcelable {
	// Class members
	private static final long serialVersionUID = 0;

	private static final String LOG_TAG = Event.class.getSimpleName();


	// Member variables
	private long id;
	private String name;
	private Date datetime;

	/**
	 * Default constructor
	 */
	public SpecialEvent() {
		super();
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		// The Date is sent as text, so the Parcel constructor must read a string in this third
		// position and parse it.
		dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
	}

	public SpecialEvent(long id, String name, Date datetime) {
		this.id = id;
		this.name = name;
		this.datetime = datetime;
	}

	public SpecialEvent(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();

		String dateText = in.readString();

		try {
			this.datetime = DateUtils.parseUtcDateTime(dateText);
		}
		catch (ParseException e) {
			// A parse failure is logged and replaced by new Date(0), the epoch, so the object is
			// still built instead of throwing out of createFromParcel.
			Log.e(LOG_TAG, "Couldn't parse date: " + dateText);
			this.datetime = new Date(0);
		}
	}

	/**
	 * Copy constructor
	 */
	public SpecialEvent(SpecialEvent event) {
		this.id = event.id;
		this.name = event.name;
		this.datetime = event.datetime;
	}

	public static final Parcelable.Creator<SpecialEvent> CREATOR = new Parcelable.Creator<SpecialEvent>() {
		@Override
		public SpecialEvent createFromParcel(Parcel source) {return new SpecialEvent(source);}

		@Override
		public SpecialEvent[] newArray(int size) {return new SpecialEvent[size];}
	};
}
