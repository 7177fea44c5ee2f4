// Stand-in for Google Play Billing (3.x API): a purchase, with the minified getters the app calls
// (a: order id, d: token, f: sku, g: acknowledged).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * The library builds a Purchase from the store's JSON and signature, not from separate fields.
     */
    public Purchase(String orderId, String packageName, String sku, String purchaseToken, boolean acknowledged) {
        this.orderId = orderId;
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public String a() {
        return orderId;
    }

    public String d() {
        return purchaseToken;
    }

    public String f() {
        return sku;
    }

    public boolean g() {
        return acknowledged;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
