/*
 * Plain holder for a choice's id, title and postition value that can be copied, serialized or sent
 * through a Parcel.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class PredictionChoice implements Parcelable, Serializable {
    public static final String TAG = PredictionChoice.class.getSimpleName();

    public static final Parcelable.Creator<PredictionChoice> CREATOR = new Parcelable.Creator<PredictionChoice>() {
        public PredictionChoice createFromParcel(Parcel in) {
            return new PredictionChoice(in);
        }

        public PredictionChoice[] newArray(int size) {
            return new PredictionChoice[size];
        }
    };

    private long id;

    private String title;

    private int postition;


    /**
     * Constructor with arguments for all fields.
     */
    public PredictionChoice(long id, String title, int postition) {
        super();

        this.id = id;
        this.title = title;
        this.postition = postition;
    }

    /**
     * Copy constructor.
     */
    public PredictionChoice(PredictionChoice obj) {
        super();

        // obj must be non-null. The title String is shared by reference, and Strings cannot be
        // changed.
        this.id = obj.id;
        this.title = obj.title;
        this.postition = obj.postition;
    }

    /**
     * Used for Parcelable.
     */
    protected PredictionChoice(Parcel in) {
        // Reads a long, a String and an int in the same order writeToParcel writes them;
        // reordering either side gives values to the wrong fields.
        id = in.readLong();
        title = in.readString();
        postition = in.readInt();
    }


    public long getId() {
        return id;
    }

    public int getPostition() {
        return postition;
    }

    public String getTitle() {
        return title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPostition(int postition) {
        this.postition = postition;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the one the Parcel constructor relies on.
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeInt(postition);
    }
}
