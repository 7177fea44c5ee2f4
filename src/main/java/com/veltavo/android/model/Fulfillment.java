/*
 * Holds a fulfillment option: an id, a type, a display name and instructions. It answers whether
 * it is a pickup or a shipping by comparing the type string. It passes between components as a
 * Parcel in the order id, type, name, instructions, and can be duplicated with the copy
 * constructor.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Fulfillment implements Parcelable, Serializable {
    /**
     * Fixed at 0, so the serial version stays the same across edits, and earlier serialized
     * instances still load while the fields remain compatible.
     */
    private static final long serialVersionUID = 0;

    private long id;
    private String type;
    private String name;
    private String instructions;

    public Fulfillment(long id, String type, String name, String instructions) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.instructions = instructions;
    }

    public long getId() {
        return id;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isPickup() {
        // Exact, case-sensitive match on "pickup". The type must be non-null, since equals is
        // called on it.
        return getType().equals("pickup");
    }

    public boolean isShipping() {
        // Same rule for "shipping". A type matching neither string makes both checks false.
        return getType().equals("shipping");
    }

    public void setId(long id) {
        this.id = id;
    }

    public static final Parcelable.Creator<Fulfillment> CREATOR = new Parcelable.Creator<Fulfillment>() {
        public Fulfillment createFromParcel(Parcel in) {
            return new Fulfillment(in);
        }

        public Fulfillment[] newArray(int size) {
            return new Fulfillment[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(type);
        out.writeString(name);
        out.writeString(instructions);
    }

    public Fulfillment(Parcel in) {
        this.id = in.readLong();
        this.type = in.readString();
        this.name = in.readString();
        this.instructions = in.readString();
    }

    public Fulfillment(Fulfillment copy) {
        this.id = copy.id;
        this.type = copy.type;
        this.name = copy.name;
        this.instructions = copy.instructions;
    }
}
