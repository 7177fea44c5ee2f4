/*
 * Holds one add-on offered with a promotion, with its name, price and quantity, and moves between
 * components as a Parcel or through Java serialization.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * An extra that can be bought with a promotion; price is in cents.
 */
public class PromotionAddon implements Parcelable, Serializable {
    private static final long serialVersionUID = 0L;

    private long id;
    private String name;
    private int price;
    private int quantity;

    public PromotionAddon(long id, String name, int price, int quantity) {
        this.id = id;
        this.name = name;
        this.price = price;
        this.quantity = quantity;
    }

    /**
     * Copies every field; the name String is shared, which makes no difference because Strings are
     * immutable.
     */
    public PromotionAddon(PromotionAddon addon) {
        this(addon.id, addon.name, addon.price, addon.quantity);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.price);
        dest.writeInt(this.quantity);
    }

    public PromotionAddon(Parcel in) {
        // Java evaluates arguments left to right, so the four reads happen in the order
        // writeToParcel wrote them: id, name, price, quantity. Reordering the constructor's
        // parameters would silently swap values.
        this(in.readLong(), in.readString(), in.readInt(), in.readInt());
    }

    public static final Parcelable.Creator<PromotionAddon> CREATOR = new Parcelable.Creator<PromotionAddon>() {
        @Override
        public PromotionAddon createFromParcel(Parcel source) {
            return new PromotionAddon(source);
        }

        @Override
        public PromotionAddon[] newArray(int size) {
            return new PromotionAddon[size];
        }
    };
}
