/*
 * Holds one user comment: an id, the message text, when it was posted, and the author. It can be
 * built from values, copied, or rebuilt from a Parcel that writeToParcel fills with the id, the
 * message, the date as a UTC string and the user, in that order. A date that fails to parse comes
 * back as the epoch.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class Comment implements Parcelable, Serializable {

    private static final String LOG_TAG = Comment.class.getSimpleName();

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    private static final long serialVersionUID = 0L;

    private long id;
    private String message;
    private Date datetime;
    private User user;

    public Comment(long id, String message, Date datetime, User user) {
        this.id = id;
        this.message = message;
        this.datetime = datetime;
        this.user = user;
    }

    /**
     * A null source leaves every field at its default: id 0 and null message, datetime and user.
     * Otherwise the date and the user are duplicated, and source.datetime must then be non-null.
     */
    public Comment(Comment source) {
        if (source != null) {
            this.id = source.id;
            this.message = source.message;
            this.datetime = new Date(source.datetime.getTime());
            this.user = source.user != null ? new User(source.user) : null;
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them; an unparseable date string is logged
     * and replaced by Date(0) instead of failing the read.
     */
    public Comment(Parcel source) {
        this.id = source.readLong();
        this.message = source.readString();
        String datetimeStr = source.readString();
        try {
            this.datetime = DateUtils.parseUtcDateTime(datetimeStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + datetimeStr);
            this.datetime = new Date(0);
        }
        // Comes back null when null was written.
        this.user = source.readParcelable(User.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDatetime() {
        return datetime;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Writes the id, the message, the date formatted as a UTC string, then the user, passing flags
     * on to the user's writeToParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.message);
        dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
        dest.writeParcelable(this.user, flags);
    }
}
