/*
 * Holds a seat assignment of section, row and seat, plus an id and a type string, and is parceled
 * and serialized like the other models. isEmpty and toString turn it into a one-line label, or an
 * empty string when no seat parts are set.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents a status
 *
 */
public class Status implements Parcelable, Serializable {
	// Class members
	private static final long serialVersionUID = 0;


	// Member variables
	private long id;
	private String section;
	private String row;
	private String seat;
	private String type;


	/**
	 * Default constructor
	 */
	public Status() {
		super();
	}

	public long getId() {
		return id;
	}

	public String getRow() {
		return row;
	}

	public String getSeat() {
		return seat;
	}

	public String getSection() {
		return section;
	}

	public String getType() {
		return type;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setRow(String row) {
		this.row = row;
	}

	public void setSeat(String seat) {
		this.seat = seat;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.section);
		dest.writeString(this.row);
		dest.writeString(this.seat);
		dest.writeString(this.type);
	}

	public Status(long id, String section, String row, String seat, String type) {
		this.id = id;
		this.section = section;
		this.row = row;
		this.seat = seat;
		this.type = type;
	}

	public Status(Parcel in) {
		this.id = in.readLong();
		this.section = in.readString();
		this.row = in.readString();
		this.seat = in.readString();
		this.type = in.readString();
	}

	/**
	 * Copy constructor
	 */
	public Status(Status original) {
		// A null original leaves id at 0 and all strings null.
		if (original != null) {
			this.id = original.id;
			this.section = original.section;
			this.row = original.row;
			this.seat = original.seat;
			this.type = original.type;
		}
	}

	public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
		@Override
		public Status createFromParcel(Parcel source) {return new Status(source);}

		@Override
		public Status[] newArray(int size) {return new Status[size];}
	};

	public boolean isEmpty() {
		// Tests only section, row and seat and ignores id and type. Each part that gets checked
		// must be non-null because equals is called on it, though && stops at the first part that
		// isn't empty.
		return section.equals("") && row.equals("") && seat.equals("");
	}

	@Override
	public String toString() {
		if (isEmpty()) {
			return "";
		}

		// For example, section A, row 12 and seat 7 give "Section A / Row 12 / Seat 7". Partly
		// filled values keep every label, with the unset parts left blank.
		return "Section " + this.section + " / " + "Row " + this.row + " / " + "Seat " + this.seat;
	}
}
