/*
 * Describes one filter: a label, a value and a list of choices, with lookups for the choice
 * matching a value or the one marked as default. It passes between Android components as a Parcel.
 * The choices are written as a typed list and rebuilt through FilterChoice.CREATOR.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

public class Filter implements Serializable, Parcelable {

    private List<FilterChoice> choices;
    private String label;
    private String value;

    public Filter(String label, String value, List<FilterChoice> choices) {
        this.label = label;
        this.value = value;
        this.choices = choices;
    }

    public FilterChoice getChoiceByValue(String choiceValue) {
        // Scans the list in order and returns the first choice whose value equals the argument, or
        // null when none matches. Each choice's value must be non-null, since equals is called on
        // it.
        for (FilterChoice choice : choices) {
            if (choice.getValue().equals(choiceValue))
                return choice;
        }
        return null;
    }


    public List<FilterChoice> getChoices() {
        return choices;
    }

    public FilterChoice getDefaultChoice() {

        // Returns the first choice flagged as default, so if several are flagged the earliest one
        // in the list wins. Returns null when none is flagged.
        for (FilterChoice choice : choices) {
            if (choice.isDefault())
                return choice;
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setChoices(List<FilterChoice> choices) {
        this.choices = choices;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public static final Creator<Filter> CREATOR = new Creator<Filter>() {
        @Override
        public Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        @Override
        public Filter[] newArray(int size) {
            return new Filter[size];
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
        dest.writeTypedList(choices);
    }

    protected Filter(Parcel in) {
        label = in.readString();
        value = in.readString();
        choices = in.createTypedArrayList(FilterChoice.CREATOR);
    }
}
