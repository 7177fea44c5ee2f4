/*
 * Holds one filter entry of a shop collection: its own id, a display name, a published flag, the
 * owning collection id and a product type string. Instances move between Android components as a
 * Parcel or through Java serialization. writeToParcel and the Parcel constructor must agree on a
 * fixed field order, and a copy constructor gives an independent duplicate.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Shop collection filter
 *
 */
public class ShopCollectionFilter implements Parcelable, Serializable {
	private long id;
	private String name;
	private boolean published;
	private long shopCollectionId;
	private String productType;

	public ShopCollectionFilter(long id, String name, boolean published, long shopCollectionId, String productType) {
		this.id = id;
		this.name = name;
		this.published = published;
		this.shopCollectionId = shopCollectionId;
		this.productType = productType;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getProductType() {
		return productType;
	}

	public long getShopCollectionId() {
		return shopCollectionId;
	}

	public boolean isPublished() {
		return published;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public void setShopCollectionId(long shopCollectionId) {
		this.shopCollectionId = shopCollectionId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.name);
		// The flag is written as one byte, 1 for true and 0 for false. The Parcel constructor
		// turns any nonzero byte back into true.
		dest.writeByte((byte) (this.published ? 1 : 0));
		dest.writeLong(this.shopCollectionId);
		dest.writeString(this.productType);
	}

	/**
	 * Copies field by field. The two strings are immutable, so later setters on either object
	 * leave the other unchanged.
	 */
	public ShopCollectionFilter(ShopCollectionFilter filter) {
		this.id = filter.id;
		this.name = filter.name;
		this.published = filter.published;
		this.shopCollectionId = filter.shopCollectionId;
		this.productType = filter.productType;
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them: id, name, published,
	 * shopCollectionId, productType. Reordering either side shifts every later read onto the wrong
	 * field.
	 */
	protected ShopCollectionFilter(Parcel in) {
		this.id = in.readLong();
		this.name = in.readString();
		this.published = in.readByte() != 0;
		this.shopCollectionId = in.readLong();
		this.productType = in.readString();
	}

	public static final Parcelable.Creator<ShopCollectionFilter> CREATOR = new Parcelable.Creator<ShopCollectionFilter>() {
		@Override
		public ShopCollectionFilter createFromParcel(Parcel source) {return new ShopCollectionFilter(source);}

		@Override
		public ShopCollectionFilter[] newArray(int size) {return new ShopCollectionFilter[size];}
	};
}
