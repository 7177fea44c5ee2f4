/*
 * Holds the fields and getters shared by the shop item subclasses. Each subclass states whether it
 * is a promotion or an auction, and getItemNumber uses that to decide whether to show a number.
 */
package com.veltavo.android.model;

import java.util.List;
import java.util.Locale;

public abstract class ShopItem {

    /**
     * These two constants are type codes for the two kinds of shop item.
     */
    public static final int TYPE_PROMOTION = 0;
    public static final int TYPE_AUCTION = 1;

    protected long id;
    protected String name;
    protected List<Picture> pictures;
    protected String description;
    protected String bannerText;
    protected List<Fulfillment> fulfillments;

    public abstract boolean isPromotion();

    public abstract boolean isAuction();

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getBannerText() {
        return bannerText;
    }

    public List<Picture> getPictures() {
        return pictures;
    }

    public List<Fulfillment> getFulfillments() {
        return fulfillments;
    }

    /**
     * Auctions get their id zero-padded to six digits, so an id of 42 gives "000042". Longer ids
     * are not cut short: 1234567 gives "1234567". Non-auction items get an empty string.
     */
    public String getItemNumber() {
        if (isAuction()) {
            return String.format(Locale.CANADA, "%06d", id);
        }
        return "";
    }
}
