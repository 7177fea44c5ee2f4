/*
 * Pairs a shop item with a flag telling whether the row shows the item itself or a header made
 * from it. Both fields are set once in the constructor and only read afterwards.
 */
package com.veltavo.android.promotions;

import com.veltavo.android.model.ShopItem;

/**
 * One row of a promotions list: a shop item, or the section header drawn for that item's kind
 * (auctions) or category (promotions).
 */
public class PromotionListItem {
    private ShopItem promotion;
    /**
     * False for the item's own row, as the details screen passes it.
     */
    private boolean isHeader;

    public PromotionListItem(ShopItem promotion, boolean isHeader) {
        this.promotion = promotion;
        this.isHeader = isHeader;
    }

    public ShopItem getPromotion() {
        return promotion;
    }

    public boolean isHeader() {
        return isHeader;
    }
}
