// Stand-in for Google Play Billing (3.x API): a product's listing, with the minified getters the
// app calls (a: title, b: price amount, d: description, e: price text, f: sku).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, title, description, price;
    private final int priceAmount;

    /**
     * The library builds SkuDetails from the store's JSON, not from separate fields.
     */
    public SkuDetails(String sku, String title, String description, String price, int priceAmount) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceAmount = priceAmount;
    }

    public String a() {
        return title;
    }

    public int b() {
        return priceAmount;
    }

    public String d() {
        return description;
    }

    public String e() {
        return price;
    }

    public String f() {
        return sku;
    }
}
