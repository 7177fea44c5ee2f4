/*
 * Records the outcome of a shop order: its ids, a completion flag with an optional error message,
 * the item type, a price breakdown, and the fulfillment together with an optional promotion and
 * auction. Beyond plain accessors it only derives a zero-padded confirmation number from the id.
 * It travels by parceling or Java serialization, and the nested fulfillment, promotion and auction
 * are parceled in that order after the scalar fields.
 */
package com.veltavo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;

public class Purchase implements Parcelable, Serializable {

    /**
     * Pinned stream version so Java deserialization does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 0L;

    private long id;
    private String orderId;
    private boolean isCompleted;
    private String errorMessage;
    private String itemType;
    private String merchantRefNum;
    private long tax;
    private long shippingPrice;
    private long itemPrice;
    /**
     * Stored as given rather than summed from tax, shippingPrice and itemPrice, so updating one of
     * those leaves it unchanged.
     */
    private long totalPrice;
    private Fulfillment fulfillment;
    private Promotion promotion;
    private Auction auction;

    public Purchase(long id, String orderId, boolean isCompleted, String errorMessage, String itemType, String merchantRefNum, long tax, long shippingPrice, long itemPrice, long totalPrice, Fulfillment fulfillment, Promotion promotion, Auction auction) {
        this.id = id;
        this.orderId = orderId;
        this.isCompleted = isCompleted;
        this.errorMessage = errorMessage;
        this.itemType = itemType;
        this.merchantRefNum = merchantRefNum;
        this.tax = tax;
        this.shippingPrice = shippingPrice;
        this.itemPrice = itemPrice;
        this.totalPrice = totalPrice;
        this.fulfillment = fulfillment;
        this.promotion = promotion;
        this.auction = auction;
    }

    public Auction getAuction() {
        return auction;
    }

    /**
     * Zero-pads the id to at least eleven characters, for example id 4217 gives 00000004217; ids
     * longer than eleven digits print in full. The sign counts toward the width, so -5 gives
     * -0000000005.
     */
    public String getConfirmationNumber() {
        return String.format(Locale.CANADA, "%011d", getId());
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Fulfillment getFulfillment() {
        return fulfillment;
    }

    public long getId() {
        return id;
    }

    public long getItemPrice() {
        return itemPrice;
    }

    public String getItemType() {
        return itemType;
    }

    public String getMerchantRefNum() {
        return merchantRefNum;
    }

    public String getOrderId() {
        return orderId;
    }

    public Promotion getPromotion() {
        return promotion;
    }

    public long getShippingPrice() {
        return shippingPrice;
    }

    public long getTax() {
        return tax;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setAuction(Auction auction) {
        this.auction = auction;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFulfillment(Fulfillment fulfillment) {
        this.fulfillment = fulfillment;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setItemPrice(long itemPrice) {
        this.itemPrice = itemPrice;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setMerchantRefNum(String merchantRefNum) {
        this.merchantRefNum = merchantRefNum;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPromotion(Promotion promotion) {
        this.promotion = promotion;
    }

    public void setShippingPrice(long shippingPrice) {
        this.shippingPrice = shippingPrice;
    }

    public void setTax(long tax) {
        this.tax = tax;
    }

    public void setTotalPrice(long totalPrice) {
        this.totalPrice = totalPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.orderId);
        // Written as an int, 1 or 0, and read back by comparing with 1, unlike the byte flag used
        // in PredictionPoints.
        dest.writeInt(this.isCompleted ? 1 : 0);
        dest.writeString(this.errorMessage);
        dest.writeString(this.itemType);
        dest.writeString(this.merchantRefNum);
        dest.writeLong(this.tax);
        dest.writeLong(this.shippingPrice);
        dest.writeLong(this.itemPrice);
        dest.writeLong(this.totalPrice);
        // Each nested object may be null; writeParcelable stores a null marker that readParcelable
        // turns back into null.
        dest.writeParcelable(this.fulfillment, flags);
        dest.writeParcelable(this.promotion, flags);
        dest.writeParcelable(this.auction, flags);
    }

    /**
     * Leaves every field at its Java default: zero ids and prices, false, and null references.
     */
    public Purchase() {
    }

    /**
     * Reads in the exact write order: a long, a string, the int flag, three strings, four longs,
     * then the three nested parcelables, each resolved through its own class loader.
     */
    public Purchase(Parcel in) {
        this.id = in.readLong();
        this.orderId = in.readString();
        this.isCompleted = in.readInt() == 1;
        this.errorMessage = in.readString();
        this.itemType = in.readString();
        this.merchantRefNum = in.readString();
        this.tax = in.readLong();
        this.shippingPrice = in.readLong();
        this.itemPrice = in.readLong();
        this.totalPrice = in.readLong();
        this.fulfillment = in.readParcelable(Fulfillment.class.getClassLoader());
        // Promotion's class loader lets the Parcel find Promotion.CREATOR, which rebuilds the
        // picture, add-on and fulfillment lists.
        this.promotion = in.readParcelable(Promotion.class.getClassLoader());
        this.auction = in.readParcelable(Auction.class.getClassLoader());
    }

    /**
     * Parcelable looks this field up by name to rebuild purchases and arrays of them.
     */
    public static final Creator<Purchase> CREATOR = new Creator<Purchase>() {
        @Override
        public Purchase createFromParcel(Parcel source) {
            return new Purchase(source);
        }

        @Override
        public Purchase[] newArray(int size) {
            return new Purchase[size];
        }
    };

}
