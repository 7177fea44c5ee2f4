/*
 * Holds one merchant's id, name, description, category, logo and section names, filled through
 * setters or the all-field constructor. It travels between Android components as a Parcelable and
 * can also go through Java serialization; writeToParcel and the Parcel constructor must write and
 * read the fields in the same order.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Merchant implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	
	private long id;
	private String name;
	private String description;
	private String category;
	private Picture logo;
	/**
	 * Declared as ArrayList rather than List so the Parcel code can write it as a Serializable and
	 * cast it back.
	 */
	private ArrayList<String> sections;
	
	public String getCategory() {
		return category;
	}
	
	public String getDescription() {
		return description;
	}

	public long getId() {
		return id;
	}

	public Picture getLogo() {
		return logo;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that modifies it changes this
	 * merchant.
	 */
	public List<String> getSections() {
		return sections;
	}
	
	public Merchant() {
	}
	
	public void setCategory(String category) {
		this.category = category;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLogo(Picture logo) {
		this.logo = logo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSections(ArrayList<String> sections) {
		this.sections = sections;
	}
	
	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(category);
		out.writeParcelable(logo, flags);
		// The section list goes in as a Serializable; the Parcel constructor casts it back to
		// ArrayList<String>.
		out.writeSerializable(sections);
	}
	
	public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
		public Merchant createFromParcel(Parcel in) {
			return new Merchant(in);
		}

		public Merchant[] newArray(int size) {
			return new Merchant[size];
		}
	};
	
	public Merchant(long id, String name, String description, String category,
			Picture logo, ArrayList<String> sections) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.logo = logo;
		this.sections = sections;
	}

	@SuppressWarnings("unchecked")
	public Merchant(Parcel in) {
		// Fields are read in exactly the order writeToParcel wrote them; reordering either side
		// misreads every later field.
		id = in.readLong();
		name = in.readString();
		description = in.readString();
		category = in.readString();
		logo = in.readParcelable(Picture.class.getClassLoader());
		sections = (ArrayList<String>) in.readSerializable();
	}
}
