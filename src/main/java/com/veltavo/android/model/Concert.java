/*
 * Models one concert for the API layer: title, start time, picture, venue details, note, like and
 * comment counts, the viewer's like flag and a ticket link. formatConcertDate turns the start time
 * into an upper-case display label, and decodeJSON hands parsing to ConcertDecoder. writeToParcel,
 * the Parcel constructor and CREATOR move instances between Android components. The write and the
 * read must list fields in the same order, and the start time crosses as a UTC string from
 * DateUtils.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable uses Java's default field serialization, so the Picture field's class must be
 * serializable too for writing to succeed.
 */
public class Concert extends ApiModel implements Parcelable, Serializable {

    private static final String LOG_TAG = Concert.class.getSimpleName();

    private long id;
    private String title;
    /**
     * Must be set before formatConcertDate is called; it holds the epoch when parsing throws
     * during a parcel read.
     */
    private Date datetime;
    private Picture picture;
    private String venueName;
    private String venueAddress;
    private String venueCity;
    private String venueState;
    private String venueCountry;
    private float venueLatitude;
    private float venueLongitude;
    private String venueId;
    private String note;
    private int numLikes;
    private int numComments;
    private boolean hasLiked;
    private String ticketsUrl;

    @Override
    public boolean equals(ApiModel model) {
        // Matches only another Concert with the same id; other fields are ignored, and other
        // ApiModel subclasses with an equal id do not match.
        return model instanceof Concert && model.getId() == this.getId();
    }

    /**
     * Gets the minutes first. When they print as "00", the pattern "MMM. d ha" drops them;
     * otherwise "MMM. d h:mma" keeps them, and includeYear appends a comma and the four-digit
     * year. A concert at 8:00 in the evening yields month, day and hour only, while one at 8:30
     * shows 8:30; both are followed by the marker and upper-cased.
     */
    public String formatConcertDate(boolean includeYear) {
        // Holds the full start instant, time included; format throws if it is null.
        Date dateWithoutTime = getDatetime();
        SimpleDateFormat dateFormatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CANADA);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatter.applyPattern("yyy-MM-dd");
        // Every format call below runs in this default zone with the Canadian English locale, so
        // the label shows local wall-clock time; the UTC zone and patterns set above are replaced
        // before any formatting happens.
        dateFormatter.setTimeZone(TimeZone.getDefault());
        dateFormatter.applyPattern("mm");
        // Minute-of-hour as two digits; on the hour it is "00", which is mapped to an empty string
        // for the check below.
        String minutes =
                dateFormatter.format(dateWithoutTime).equals("00") ? "" :
                        dateFormatter.format(dateWithoutTime);

        // omit the minutes when the time is on the hour
        if (minutes.equals("")) {
            dateFormatter.applyPattern("MMM. d ha");
        } else {
            dateFormatter.applyPattern("MMM. d h:mma");
        }
        String value = String.format("%s", dateFormatter.format(dateWithoutTime));

        if (includeYear) {
            dateFormatter.applyPattern("yyyy");
            // The year also comes from the local zone, so around New Year it can differ from the
            // UTC year.
            value += ", " + dateFormatter.format(dateWithoutTime);
        }

        // toUpperCase() uses the default locale and affects both the month text and the marker.
        return value.toUpperCase();
    }

    public Date getDatetime() {
        return datetime;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public int getLikeCount() {
        return numLikes;
    }

    public String getNote() {
        return note;
    }

    @Override
    public String getApiEndpoint() {
        return "concerts/";
    }

    public Picture getPicture() {
        return picture;
    }

    public String getTicketsUrl() {
        return ticketsUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVenueAddress() {
        return venueAddress;
    }

    public String getVenueCity() {
        return venueCity;
    }

    public String getVenueName() {
        return venueName;
    }

    public String getVenueState() {
        return venueState;
    }

    @Override
    public boolean isHasLiked() {
        return hasLiked;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }

    @Override
    public void setLikeCount(int numLikes) {
        this.numLikes = numLikes;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPicture(Picture picture) {
        this.picture = picture;
    }

    public void setTicketsUrl(String ticketsUrl) {
        this.ticketsUrl = ticketsUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVenueAddress(String venueAddress) {
        this.venueAddress = venueAddress;
    }

    public void setVenueCity(String venueCity) {
        this.venueCity = venueCity;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public void setVenueName(String venueName) {
        this.venueName = venueName;
    }

    public void setVenueState(String venueState) {
        this.venueState = venueState;
    }

    @Override
    public ApiModel decodeJSON(JSONObject jsonObject) throws JSONException {
        // The result is a new model built by ConcertDecoder; this instance's fields are not
        // filled, so callers use the returned object.
        return ConcertDecoder.decode(jsonObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format: the Parcel constructor reads the same fields in the same
        // sequence, so any field added or moved must change both places, or later values are read
        // misaligned.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeString(DateUtils.formatUtcDateTime(this.datetime));
        dest.writeParcelable(this.picture, flags);
        dest.writeString(this.venueName);
        dest.writeString(this.venueAddress);
        dest.writeString(this.venueCity);
        dest.writeString(this.venueState);
        dest.writeString(this.venueCountry);
        dest.writeFloat(this.venueLatitude);
        dest.writeFloat(this.venueLongitude);
        dest.writeString(this.venueId);
        dest.writeString(this.note);
        dest.writeInt(this.numLikes);
        dest.writeInt(this.numComments);
        // Written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte(this.hasLiked ? (byte) 1 : (byte) 0);
        dest.writeString(this.ticketsUrl);
    }

    public Concert(long id, String title, Date datetime, Picture picture, String venueName,
                   String venueAddress, String venueCity, String venueState, String venueCountry,
                   float venueLatitude, float venueLongitude, String venueId, String note,
                   int numLikes, int numComments, boolean hasLiked, String ticketsUrl) {
        this.id = id;
        this.title = title;
        this.datetime = datetime;
        this.picture = picture;
        this.venueName = venueName;
        this.venueAddress = venueAddress;
        this.venueCity = venueCity;
        this.venueState = venueState;
        this.venueCountry = venueCountry;
        this.venueLatitude = venueLatitude;
        this.venueLongitude = venueLongitude;
        this.venueId = venueId;
        this.note = note;
        this.numLikes = numLikes;
        this.numComments = numComments;
        this.hasLiked = hasLiked;
        this.ticketsUrl = ticketsUrl;
    }

    /**
     * Shallow copy: the new concert shares the source's Date and Picture objects, so changing the
     * Date through one shows in the other.
     */
    public Concert(Concert concert) {
        this.id = concert.id;
        this.title = concert.title;
        this.datetime = concert.datetime;
        this.picture = concert.picture;
        this.venueName = concert.venueName;
        this.venueAddress = concert.venueAddress;
        this.venueCity = concert.venueCity;
        this.venueState = concert.venueState;
        this.venueCountry = concert.venueCountry;
        this.venueLatitude = concert.venueLatitude;
        this.venueLongitude = concert.venueLongitude;
        this.venueId = concert.venueId;
        this.note = concert.note;
        this.numLikes = concert.numLikes;
        this.numComments = concert.numComments;
        this.hasLiked = concert.hasLiked;
        this.ticketsUrl = concert.ticketsUrl;
    }

    /**
     * Reads in writeToParcel's order; the constructor is protected, so outside code rebuilds
     * concerts through CREATOR.
     */
    protected Concert(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();

        // parse date.
        String dateString = in.readString();
        try {
            this.datetime = DateUtils.parseUtcDateTime(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + dateString);
            // Falls back to the epoch rather than null when parsing throws, so formatConcertDate
            // still works but shows the epoch in local time.
            this.datetime = new Date(0);
        }

        this.picture = in.readParcelable(Picture.class.getClassLoader());
        this.venueName = in.readString();
        this.venueAddress = in.readString();
        this.venueCity = in.readString();
        this.venueState = in.readString();
        this.venueCountry = in.readString();
        this.venueLatitude = in.readFloat();
        this.venueLongitude = in.readFloat();
        this.venueId = in.readString();
        this.note = in.readString();
        this.numLikes = in.readInt();
        this.numComments = in.readInt();
        this.hasLiked = in.readByte() != 0;
        this.ticketsUrl = in.readString();
    }

    /**
     * Android's Parcelable contract looks up this public static CREATOR to rebuild concerts and
     * arrays from a Parcel.
     */
    public static final Creator<Concert> CREATOR = new Creator<Concert>() {
        @Override
        public Concert createFromParcel(Parcel source) {
            return new Concert(source);
        }

        @Override
        public Concert[] newArray(int size) {
            return new Concert[size];
        }
    };
}
