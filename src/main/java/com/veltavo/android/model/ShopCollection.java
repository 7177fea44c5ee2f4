/*
 * Describes a shop collection: its name, picture, team id, position, publish flag, a date, outside
 * ids and handle, a target string and a list of filters. It moves between components by Parcel or
 * Java serialization. The copy constructor deep-copies the filters but shares the picture and the
 * date. The Parcel writer and reader keep the same field order. datetime is not part of that
 * parcel, so it is null on an instance rebuilt from a Parcel.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShopCollection implements Serializable, Parcelable {
    /**
     * Changing this value stops Java serialization from reading instances written with the old
     * one.
     */
    private static final long serialVersionUID = 927L;

    private long id;
    private String name;
    private Picture picture;
    private long teamId;
    private int position;
    private boolean published;
    private Date datetime;
    private long shopifyId;
    private String shopifyHandle;
    private String target;
    private List<ShopCollectionFilter> shopCollectionFilters;
    private long shopifyStorefrontId;

    /**
     * Stores the filter list and the picture by reference, so later changes to the caller's list
     * show through here.
     */
    public ShopCollection(long id, String name, Picture picture,
                          long teamId, int position, boolean published, Date datetime,
                          long shopifyId, String shopifyHandle, String target,
                          List<ShopCollectionFilter> shopCollectionFilters, long shopifyStorefrontId) {
        this.id = id;
        this.name = name;
        this.picture = picture;
        this.teamId = teamId;
        this.position = position;
        this.published = published;
        this.datetime = datetime;
        this.shopifyId = shopifyId;
        this.shopifyHandle = shopifyHandle;
        this.target = target;
        this.shopCollectionFilters = shopCollectionFilters;
        this.shopifyStorefrontId = shopifyStorefrontId;
    }

    public Date getDatetime() {
        return datetime;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Picture getPicture() {
        return picture;
    }

    public int getPosition() {
        return position;
    }

    public List<ShopCollectionFilter> getShopCollectionFilters() {
        return shopCollectionFilters;
    }

    public String getShopifyHandle() {
        return shopifyHandle;
    }

    public long getShopifyId() {
        return shopifyId;
    }

    public long getShopifyStorefrontId() {
        return shopifyStorefrontId;
    }

    public String getTarget() {
        return target;
    }

    public long getTeamId() {
        return teamId;
    }

    public boolean isPublished() {
        return published;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setShopCollectionFilters(List<ShopCollectionFilter> shopCollectionFilters) {
        this.shopCollectionFilters = shopCollectionFilters;
    }

    public void setShopifyHandle(String shopifyHandle) {
        this.shopifyHandle = shopifyHandle;
    }

    public void setShopifyId(long shopifyId) {
        this.shopifyId = shopifyId;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeParcelable(this.picture, flags);
        dest.writeLong(this.teamId);
        dest.writeInt(this.position);
        // The flag travels as one byte, 1 or 0, and the reader treats any non-zero byte as true.
        dest.writeByte(this.published ? (byte) 1 : (byte) 0);
        dest.writeLong(this.shopifyId);
        dest.writeString(this.shopifyHandle);
        dest.writeString(this.target);
        // Filters are written as a typed list of Parcelables and read back with
        // ShopCollectionFilter.CREATOR in the Parcel constructor.
        dest.writeTypedList(this.shopCollectionFilters);
        dest.writeLong(this.shopifyStorefrontId);
    }

    public final static Creator<ShopCollection> CREATOR = new Creator<ShopCollection>() {
        @Override
        public ShopCollection createFromParcel(Parcel source) {
            return new ShopCollection(source);
        }

        @Override
        public ShopCollection[] newArray(int size) {
            return new ShopCollection[size];
        }
    };

    /**
     * The argument must be non-null, since its fields are read without a check. Filters are
     * rebuilt through the ShopCollectionFilter copy constructor, and a null list stays null.
     * picture and datetime are the same objects as in the source.
     */
    public ShopCollection(final ShopCollection shopCollection) {
        id = shopCollection.id;
        name = shopCollection.name;
        picture = shopCollection.picture;
        teamId = shopCollection.teamId;
        position = shopCollection.position;
        published = shopCollection.published;
        datetime = shopCollection.datetime;
        shopifyId = shopCollection.shopifyId;
        shopifyHandle = shopCollection.shopifyHandle;
        target = shopCollection.target;
        if (shopCollection.shopCollectionFilters != null) {
            shopCollectionFilters = new ArrayList<>();
            for (final ShopCollectionFilter shopCollectionFilter : shopCollection.shopCollectionFilters)
                shopCollectionFilters.add(new ShopCollectionFilter(shopCollectionFilter));
        }
        shopifyStorefrontId = shopCollection.shopifyStorefrontId;
    }

    /**
     * Protected, so code outside the package and its subclasses reaches it through CREATOR. It
     * reads in the order writeToParcel wrote and never sets datetime.
     */
    protected ShopCollection(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        // Passing the Picture class loader lets Android find that class's CREATOR when
        // unparcelling the nested object.
        this.picture = in.readParcelable(Picture.class.getClassLoader());
        this.teamId = in.readLong();
        this.position = in.readInt();
        this.published = in.readByte() != 0;
        this.shopifyId = in.readLong();
        this.shopifyHandle = in.readString();
        this.target = in.readString();
        // A fresh list is filled in place, so shopCollectionFilters is never null after
        // unparcelling.
        this.shopCollectionFilters = new ArrayList<ShopCollectionFilter>();
        in.readTypedList(this.shopCollectionFilters, ShopCollectionFilter.CREATOR);
        this.shopifyStorefrontId = in.readLong();
    }
}
