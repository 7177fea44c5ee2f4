/*
 * Holds one contact entry for a meet: ids, name, title, phone, email and a sort order. It is sent
 * through a Parcel on its own or as part of Meet's typed contact list, and it can also be
 * serialized. writeToParcel and the Parcel constructor use the same field order. The copy
 * constructor is what Meet's copy constructor uses to duplicate each contact.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class MeetContact implements Parcelable, Serializable {

    private long id;
    private long meetId;
    private String name;
    private String title;
    private String phone;
    private String email;
    private int sortOrder;

    /**
     * Meet(Parcel) passes this creator to readTypedList to rebuild each contact in its list.
     */
    public static final Creator<MeetContact> CREATOR = new Creator<MeetContact>() {
        @Override
        public MeetContact createFromParcel(Parcel source) {
            return new MeetContact(source);
        }

        @Override
        public MeetContact[] newArray(int size) {
            return new MeetContact[size];
        }
    };

    public MeetContact(long id, long meetId, String name, String title, String phone, String email, int sortOrder) {
        this.id = id;
        this.meetId = meetId;
        this.name = name;
        this.title = title;
        this.phone = phone;
        this.email = email;
        this.sortOrder = sortOrder;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public long getMeetId() {
        return meetId;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getTitle() {
        return title;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMeetId(long meetId) {
        this.meetId = meetId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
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
        // These writes must stay in the same order as the reads in MeetContact(Parcel); two longs
        // come first, then four strings, then one int.
        dest.writeLong(this.id);
        dest.writeLong(this.meetId);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        dest.writeInt(this.sortOrder);
    }

    /**
     * Copy of a MeetContact
     *
     * @param meetContact
     */
    public MeetContact(MeetContact meetContact) {
        // Every field is either a primitive or an immutable String, so this field-by-field copy
        // can be changed without affecting the source contact.
        this.id = meetContact.id;
        this.meetId = meetContact.meetId;
        this.name = meetContact.name;
        this.title = meetContact.title;
        this.phone = meetContact.phone;
        this.email = meetContact.email;
        this.sortOrder = meetContact.sortOrder;
    }

    /**
     * Invoked through CREATOR, this constructor reads the fields in the order writeToParcel wrote
     * them.
     */
    protected MeetContact(Parcel in) {
        this.id = in.readLong();
        this.meetId = in.readLong();
        this.name = in.readString();
        this.title = in.readString();
        this.phone = in.readString();
        this.email = in.readString();
        this.sortOrder = in.readInt();
    }
}
