/*
 * Holds a single bid: an id, the highest amount the bidder allows, and the time of the bid. It
 * copies itself field by field and travels through a Parcel as two longs followed by the date as a
 * UTC string, read back in that same order; a date that cannot be parsed comes back as the epoch.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class AuctionBid implements Parcelable, Serializable {

    private static final String LOG_TAG = Auction.class.getSimpleName();

    public static final Parcelable.Creator<AuctionBid> CREATOR = new Parcelable.Creator<AuctionBid>() {
        @Override
        public AuctionBid createFromParcel(Parcel source) {
            return new AuctionBid(source);
        }

        @Override
        public AuctionBid[] newArray(int size) {
            return new AuctionBid[size];
        }
    };

    private static final long serialVersionUID = 0L;

    private long id;
    /**
     * Stored as a long, unlike the int bid amounts in Auction.
     */
    private long maxBid;
    private Date date;

    public AuctionBid(long id, long maxBid, Date date) {
        super();
        this.id = id;
        this.maxBid = maxBid;
        this.date = date;
    }

    public AuctionBid() {
    }

    /**
     * Makes a new Date instead of sharing the source's; source.date must be non-null.
     */
    public AuctionBid(AuctionBid source) {
        this.id = source.id;
        this.maxBid = source.maxBid;
        this.date = new Date(source.date.getTime());
    }

    /**
     * Reads id, maxBid and date in the order writeToParcel writes them; a date string that
     * DateUtils rejects is logged and replaced by Date(0).
     */
    public AuctionBid(Parcel source) {
        this.id = source.readLong();
        this.maxBid = source.readLong();
        String dateStr = source.readString();
        try {
            this.date = DateUtils.parseUtcDateTime(dateStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + dateStr);
            this.date = new Date(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.maxBid);
        dest.writeString(DateUtils.formatUtcDateTime(this.date));
    }

    public Date getDate() {
        return date;
    }

    public long getId() {
        return id;
    }

    public long getMaxBid() {
        return maxBid;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaxBid(long maxBid) {
        this.maxBid = maxBid;
    }
}
