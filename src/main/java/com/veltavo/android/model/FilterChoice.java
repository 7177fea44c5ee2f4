/*
 * Models one selectable choice of a filter: its label and value, whether it is preselected, and a
 * list of exclusions that each name a filter and some of its values. Writing and reading the
 * Parcel walk the same order: label, value, default flag, then the exclusions rebuilt through
 * FilterExclusion.CREATOR.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class FilterChoice implements Serializable, Parcelable {
    private String label;
    private boolean isDefault;
    private String value;
    private List<FilterExclusion> exclusions;

    public FilterChoice(String label, String value, boolean isDefault, List<FilterExclusion> exclusions) {
        this.label = label;
        this.value = value;
        this.isDefault = isDefault;
        this.exclusions = exclusions;
    }

    public List<FilterExclusion> getExclusions() {
        return exclusions;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setExclusions(List<FilterExclusion> exclusions) {
        this.exclusions = exclusions;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Creator<FilterChoice> CREATOR = new Creator<FilterChoice>() {
        @Override
        public FilterChoice createFromParcel(Parcel in) {
            return new FilterChoice(in);
        }

        @Override
        public FilterChoice[] newArray(int size) {
            return new FilterChoice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        // The flag is stored as a single byte, 1 for true and 0 for false. The reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (isDefault ? 1 : 0));
        // Written as a typed list so the reader can rebuild each element with
        // FilterExclusion.CREATOR at this same position after the flag.
        dest.writeTypedList(exclusions);
    }

    protected FilterChoice(Parcel in) {
        label = in.readString();
        value = in.readString();
        isDefault = in.readByte() != 0;
        exclusions = in.createTypedArrayList(FilterExclusion.CREATOR);
    }
}
