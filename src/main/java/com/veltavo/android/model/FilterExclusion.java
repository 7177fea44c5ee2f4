/*
 * Pairs a filter name with a list of that filter's values, the unit a FilterChoice keeps in its
 * exclusions. It parcels the name and then the string list, and offers a copy constructor.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class FilterExclusion implements Serializable, Parcelable {
    private String filterName;
    private List<String> values;

    public FilterExclusion(String filterName, List<String> values) {
        this.filterName = filterName;
        this.values = values;
    }

    public String getFilterName() {
        return filterName;
    }

    public List<String> getValues() {
        return values;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public static final Creator<FilterExclusion> CREATOR = new Creator<FilterExclusion>() {
        @Override
        public FilterExclusion createFromParcel(Parcel in) {
            return new FilterExclusion(in);
        }

        @Override
        public FilterExclusion[] newArray(int size) {
            return new FilterExclusion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filterName);
        // Read back with createStringArrayList in the same position, right after the name.
        dest.writeStringList(values);
    }

    /**
     * Copies the fields by reference, so the copy and the original share one values list. A change
     * made through either one shows in both.
     */
    public FilterExclusion(FilterExclusion copy) {
        this.filterName = copy.filterName;
        this.values = copy.values;
    }

    protected FilterExclusion(Parcel in) {
        filterName = in.readString();
        values = in.createStringArrayList();
    }
}
