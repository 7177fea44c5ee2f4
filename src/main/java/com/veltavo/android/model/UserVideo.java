/*
 * Holds a video's id, type, an error flag and processing error text, and can travel through a
 * Parcel or Java serialization. writeToParcel and the Parcel constructor use the same field order,
 * with the flag stored as a single byte.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class UserVideo implements Parcelable, Serializable {

    private long id;
    private String type;
    private boolean isErrored;
    private String processingError;

    /**
     * id is taken as a Long and unboxed into the primitive field, so a null id throws
     * NullPointerException; setId behaves the same way, and getId boxes the value back.
     */
    public UserVideo(Long id, String type, boolean isErrored, String processingError) {
        this.id = id;
        this.type = type;
        this.isErrored = isErrored;
        this.processingError = processingError;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessingError() {
        return processingError;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isErrored() {
        return isErrored;
    }

    //region Parcelable Implementation

    public static final Creator<UserVideo> CREATOR = new Creator<UserVideo>() {
        @Override
        public UserVideo createFromParcel(Parcel in) {
            return new UserVideo(in);
        }

        @Override
        public UserVideo[] newArray(int size) {
            return new UserVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeString(this.type);
        // The flag is written as byte 1 or 0, and the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (this.isErrored ? 1 : 0));
        parcel.writeString(this.processingError);
    }

    protected UserVideo(Parcel in) {
        id = in.readLong();
        type = in.readString();
        isErrored = in.readByte() != 0;
        processingError = in.readString();
    }

    //endregion

}
