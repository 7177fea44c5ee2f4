/*
 * Works out the pieces of an order price from the item and the delivery choice: a shipping charge,
 * an item base price, and a tax label with its rate. Every method is static and keeps no state.
 * Shipping and tax both check fulfillment first and return their non-shipping result right away.
 * So shippingDetails is only read, for its country name and province short code, when the order is
 * shipped.
 */
package com.veltavo.android.payment;

import android.util.Pair;

import com.veltavo.android.model.Auction;
import com.veltavo.android.model.Fulfillment;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.ShippingDetails;
import com.veltavo.android.model.ShopItem;

public class OrderPricing {

    /**
     * Country is matched by full name and province by short code. For example, Canada/AB gives
     * 1500, Canada/ON gives 2000, United States gives 2500, and any other country gives 0.
     */
    public static int getShippingCost(ShippingDetails shippingDetails, Fulfillment fulfillment) {
        if (!fulfillment.isShipping()) {
            return 0;
        }
        String countryName = shippingDetails.getCountry().getName();
        String provinceName = shippingDetails.getProvince().getShortName();
        if (countryName.equals("Canada")) {
            if (provinceName.equals("AB")) {
                return 1500;
            } else {
                return 2000;
            }
        }
        if (countryName.equals("United States")) {
            return 2500;
        }
        return 0;
    }

    /**
     * Promotion is checked before auction, so an item reporting both is priced as a promotion, and
     * an item that is neither yields 0. Each cast relies on the is-check agreeing with the runtime
     * class, or a ClassCastException is thrown.
     */
    public static int getBasePrice(ShopItem shopItem) {
        if (shopItem.isPromotion()) {
            return ((Promotion) shopItem).getPromotionalPrice();
        }
        if (shopItem.isAuction()) {
            return ((Auction) shopItem).getCurrentBid();
        }
        return 0;
    }

    // Pair(tax label, tax rate); null when shipping outside Canada
    public static Pair<String, Double> getTaxRate(ShippingDetails shippingDetails, Fulfillment fulfillment) {
        if (!fulfillment.isShipping()) {
            return new Pair("5% GST", 0.05);
        }
        String countryName = shippingDetails.getCountry().getName();
        String provinceName = shippingDetails.getProvince().getShortName();
        if (countryName.equals("Canada")) {
            // Codes must match exactly, and any Canadian code not listed falls to default and gets
            // 5% GST. For example, "NS" gives 0.15 but "ns" gives 0.05.
            switch (provinceName) {
                case "AB":
                case "BC":
                case "MB":
                case "NT":
                case "NU":
                case "YT":
                case "QC":
                case "SK":
                {
                    return new Pair("5% GST", 0.05);
                }
                case "ON":
                case "NL":
                case "NB":
                {
                    return new Pair("13% HST", 0.13);
                }
                case "PE":
                {
                    return new Pair("14% HST", 0.14);
                }
                case "NS":
                {
                    return new Pair("15% HST", 0.15);
                }
                default:
                    return new Pair("5% GST", 0.05);
            }
        }
        return null;
    }
}
