/*
 * Holds one auction's bids, bid count, start, end and current times, high bidder, the user's token
 * bid, status flags and Shopify product link, on top of the id, name, description, pictures,
 * fulfillments and banner text it inherits. It can be built from every value, empty, as a copy, or
 * from a Parcel. writeToParcel and the Parcel constructor must share one field order, since a
 * Parcel carries no field names. The three dates cross as UTC strings via DateUtils, and any that
 * fail to parse come back as the epoch. Equality is by id alone.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.util.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Auction extends ShopItem implements Parcelable, Serializable {

    /**
     * Tag for the Log.e line written when a date string read from a Parcel cannot be parsed.
     */
    private static final String LOG_TAG = Auction.class.getSimpleName();

    /**
     * Lets Android rebuild auctions, and arrays of them, from a Parcel. createFromParcel hands the
     * Parcel to the Parcel constructor, which reads the fields back in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<Auction> CREATOR = new Parcelable.Creator<Auction>() {
        @Override
        public Auction createFromParcel(Parcel source) {
            return new Auction(source);
        }

        @Override
        public Auction[] newArray(int size) {
            return new Auction[size];
        }
    };

    private static final long serialVersionUID = 1L;

    /**
     * Bid amounts are kept as int, while AuctionBid keeps its maximum bid as a long.
     */
    private int startBid;
    private int currentBid;
    private int minimumBid;
    private int numBids;
    private Date startTime;
    private Date endTime;
    private User highBidder;
    private boolean isPaid;
    private AuctionBid userTokenBid;
    private boolean isEnded;
    /**
     * Time supplied from outside as the current time; isStarted does not read it and uses the
     * device clock instead.
     */
    private Date currentTime;
    /**
     * The all-values constructor never sets this, so it stays 0 there until setDateDiff is called;
     * the copy and Parcel constructors carry it over.
     */
    private long dateDiff;
    private long shopifyProductId;
    private boolean isShopifyFinalPriceSet;
    private boolean isMembersOnly;

    /**
     * Stores every argument as given, without copying, so the lists, Dates and nested objects stay
     * shared with the caller; dateDiff is left at 0.
     */
    public Auction(long id, String name, String description, List<Picture> pictures,
                   int startBid, int currentBid, int minimumBid, int numBids, Date startTime,
                   Date endTime, User highBidder, boolean isPaid, AuctionBid userTokenBid,
                   List<Fulfillment> fulfillments, String bannerText, boolean isEnded,
                   Date currentTime, long shopifyProductId, boolean isShopifyFinalPriceSet, boolean isMembersOnly) {
        super();
        this.id = id;
        this.name = name;
        this.description = description;
        this.pictures = pictures;
        this.startBid = startBid;
        this.currentBid = currentBid;
        this.minimumBid = minimumBid;
        this.numBids = numBids;
        this.startTime = startTime;
        this.endTime = endTime;
        this.highBidder = highBidder;
        this.isPaid = isPaid;
        this.userTokenBid = userTokenBid;
        this.fulfillments = fulfillments;
        this.bannerText = bannerText;
        this.isEnded = isEnded;
        this.currentTime = currentTime;
        this.shopifyProductId = shopifyProductId;
        this.isShopifyFinalPriceSet = isShopifyFinalPriceSet;
        this.isMembersOnly = isMembersOnly;
    }

    /**
     * Fields declared in this class keep Java defaults: 0, false or null.
     */
    public Auction() {
        super();
    }

    /**
     * The pictures, the fulfillments and the token bid are duplicated element by element, but the
     * Dates and the high bidder are shared by reference. source.pictures and source.fulfillments
     * must be non-null, because the loops iterate them directly.
     */
    public Auction(Auction source) {
        this.id = source.id;
        this.name = source.name;
        this.description = source.description;
        List<Picture> newPicturesList = new ArrayList<Picture>();
        for (Picture p : source.pictures) {
            newPicturesList.add(new Picture(p));
        }
        this.pictures = newPicturesList;
        this.startBid = source.startBid;
        this.currentBid = source.currentBid;
        this.minimumBid = source.minimumBid;
        this.numBids = source.numBids;
        this.startTime = source.startTime;
        this.endTime = source.endTime;
        this.highBidder = source.highBidder;
        this.isPaid = source.isPaid;
        this.userTokenBid = source.userTokenBid != null ? new AuctionBid(source.userTokenBid) : null;
        List<Fulfillment> newFulfillmentsList = new ArrayList<Fulfillment>();
        for (Fulfillment f : source.fulfillments) {
            newFulfillmentsList.add(new Fulfillment(f));
        }
        this.fulfillments = newFulfillmentsList;
        this.bannerText = source.bannerText;
        this.isEnded = source.isEnded;
        this.currentTime = source.currentTime;
        this.dateDiff = source.dateDiff;
        this.shopifyProductId = source.shopifyProductId;
        this.isShopifyFinalPriceSet = source.isShopifyFinalPriceSet;
        this.isMembersOnly = source.isMembersOnly;
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it; reordering one side without
     * the other shifts every later read onto the wrong field.
     */
    public Auction(Parcel source) {
        this.id = source.readLong();
        this.name = source.readString();
        this.description = source.readString();
        this.pictures = new ArrayList<Picture>();
        source.readTypedList(this.pictures, Picture.CREATOR);
        this.startBid = source.readInt();
        this.currentBid = source.readInt();
        this.minimumBid = source.readInt();
        this.numBids = source.readInt();
        String startTimeStr = source.readString();
        try {
            // If DateUtils rejects the string, the failure is logged and the field becomes the
            // epoch, Date(0), so the rest of the Parcel is still read.
            this.startTime = DateUtils.parseUtcDateTime(startTimeStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + startTimeStr);
            this.startTime = new Date(0);
        }
        String endTimeStr = source.readString();
        try {
            this.endTime = DateUtils.parseUtcDateTime(endTimeStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse date: " + endTimeStr);
            this.endTime = new Date(0);
        }
        // readParcelable gives back null when null was written, so highBidder can be null after
        // unparcelling.
        this.highBidder = source.readParcelable(User.class.getClassLoader());
        int paid = source.readInt();
        // Booleans travel as ints; writeToParcel writes 1 or 0, and any nonzero value reads back
        // as true.
        this.isPaid = paid != 0;
        this.userTokenBid = source.readParcelable(User.class.getClassLoader());
        this.fulfillments = new ArrayList<Fulfillment>();
        source.readTypedList(this.fulfillments, Fulfillment.CREATOR);
        this.bannerText = source.readString();
        int ended = source.readInt();
        this.isEnded = ended != 0;
        String currentTimeStr = source.readString();
        try {
            this.currentTime = DateUtils.parseUtcDateTime(currentTimeStr);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Couldn't parse currentTime date: " + currentTimeStr);
            this.currentTime = new Date(0);
        }
        this.dateDiff = source.readLong();
        this.shopifyProductId = source.readLong();
        int isShopifyPriceSet = source.readInt();
        this.isShopifyFinalPriceSet = isShopifyPriceSet != 0;
        int membersOnly = source.readInt();
        this.isMembersOnly = membersOnly != 0;
    }

    /**
     * Reports no special contents, such as file descriptors, in the parcelled form.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the fixed order the Parcel constructor reads them, with dates formatted as
     * UTC strings; flags is passed on to the nested Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeTypedList(this.pictures);
        dest.writeInt(this.startBid);
        dest.writeInt(this.currentBid);
        dest.writeInt(this.minimumBid);
        dest.writeInt(this.numBids);
        dest.writeString(DateUtils.formatUtcDateTime(this.startTime));
        dest.writeString(DateUtils.formatUtcDateTime(this.endTime));
        dest.writeParcelable(this.highBidder, flags);
        dest.writeInt(this.isPaid ? 1 : 0);
        dest.writeParcelable(this.userTokenBid, flags);
        dest.writeTypedList(this.fulfillments);
        dest.writeString(this.bannerText);
        dest.writeInt(this.isEnded ? 1 : 0);
        dest.writeString(DateUtils.formatUtcDateTime(this.currentTime));
        dest.writeLong(this.dateDiff);
        dest.writeLong(this.shopifyProductId);
        dest.writeInt(this.isShopifyFinalPriceSet ? 1 : 0);
        dest.writeInt(this.isMembersOnly ? 1 : 0);
    }

    public int getCurrentBid() {
        return currentBid;
    }

    public Date getCurrentTime() {
        return currentTime;
    }

    public long getDateDiff() {
        return dateDiff;
    }

    public Date getEndTime() {
        return endTime;
    }

    public User getHighBidder() {
        return highBidder;
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * Pads the id with leading zeros to at least six digits: id 42 gives "000042", while id
     * 1234567 keeps all seven digits. The fixed Locale keeps the formatting the same whatever the
     * device locale.
     */
    @Override
    public String getItemNumber() {
        return String.format(Locale.CANADA, "%06d", getId());
    }

    public int getMinimumBid() {
        return minimumBid;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getNumBids() {
        return numBids;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it alter this auction.
     */
    @Override
    public List<Picture> getPictures() {
        return pictures;
    }

    public long getShopifyProductId() {
        return shopifyProductId;
    }

    public int getStartBid() {
        return startBid;
    }

    public Date getStartTime() {
        return startTime;
    }

    public AuctionBid getUserTokenBid() {
        return userTokenBid;
    }

    public boolean isEnded() {
        return isEnded;
    }

    public boolean isMembersOnly() {
        return isMembersOnly;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public boolean isShopifyFinalPriceSet() {
        return isShopifyFinalPriceSet;
    }

    /**
     * Compares startTime with the device clock, not with currentTime. It returns true only when
     * the start is strictly earlier than now, so a start equal to now counts as not started;
     * startTime must be non-null.
     */
    public boolean isStarted() {
        Date now = new Date();
        if (this.startTime.before(now)) {
            return true;
        }
        return false;
    }

    /**
     * Always true here, and isPromotion always false, which marks this ShopItem as an auction.
     */
    @Override
    public boolean isAuction() {
        return true;
    }

    @Override
    public boolean isPromotion() {
        return false;
    }

    public void setCurrentBid(int currentBid) {
        this.currentBid = currentBid;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public void setDateDiff(long dateDiff) {
        this.dateDiff = dateDiff;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setEnded(boolean ended) {
        this.isEnded = ended;
    }

    public void setHighBidder(User highBidder) {
        this.highBidder = highBidder;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsShopifyFinalPriceSet(boolean b) {
        this.isShopifyFinalPriceSet = b;
    }

    public void setMinimumBid(int minimumBid) {
        this.minimumBid = minimumBid;
    }

    public void setNumBids(int numBids) {
        this.numBids = numBids;
    }

    public void setPaid(boolean isPaid) {
        this.isPaid = isPaid;
    }

    public void setShopifyProductId(long shopifyProductId) {
        this.shopifyProductId = shopifyProductId;
    }

    public void setStartBid(int startBid) {
        this.startBid = startBid;
    }

    public void setUserTokenBid(AuctionBid userTokenBid) {
        this.userTokenBid = userTokenBid;
    }

    /**
     * True when the other object is an Auction, subclasses included, with the same id; names, bids
     * and times are not compared, and null or any other type gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (o instanceof Auction && ((Auction) o).getId() == this.id) {
            return true;
        }

        return false;
    }
}
