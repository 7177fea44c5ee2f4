// Stand-in for Google Play Billing (3.x API): the store answers unpaid (no purchases, purchase flow
// cancelled, no products listed) unless a test has called setPurchases.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static List<Purchase> purchases = new ArrayList<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class SkuType {
        public static final String SUBS = "subs";
    }

    /** For tests: the purchases the store holds and the purchase flow answers with. */
    public static void setPurchases(List<Purchase> list) {
        purchases = new ArrayList<>(list);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Answers OK at once, unlike the library, which first connects to Google Play.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /**
     * Always lists no products, whatever was asked, unlike the library, which returns the
     * requested ones.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>());
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(purchases));
    }

    /**
     * No purchase screen shows; the listener is called before this returns, unlike the library,
     * where the user answers first.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = purchases.isEmpty()
                ? new BillingResult(BillingResponseCode.USER_CANCELED, "Purchase cancelled")
                : new BillingResult(BillingResponseCode.OK, "");
        listener.onPurchasesUpdated(result, purchases.isEmpty() ? null : new ArrayList<>(purchases));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
