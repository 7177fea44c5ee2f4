/*
 * Submits a hosted card payment for one shop item, then shows either a receipt or an error. The
 * constructor captures the item, delivery, card and precomputed amounts. submitPurchase builds the
 * order JSON on the UI thread and shows a progress dialog. An AsyncTask then submits the order,
 * records a Purchase, posts the card fields to the returned request and reads back the purchase
 * status. The purchase field is written only in the background step and read in showReceiptOrError
 * after onPostExecute, and only when no API exception came back.
 */
package com.veltavo.android.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcelable;

import com.veltavo.android.model.ApiRequest;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.model.Fulfillment;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.PromotionAddon;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.ShippingDetails;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.RandomStrings;
import com.veltavo.android.util.prefs.GameConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseTask {

    private MySeatApiClient apiClient;

    private Activity activity;
    private ShopItem item;
    private PromotionAddon addon;
    private Fulfillment fulfillment;
    /**
     * 1 picks the auction path: the merchant account comes from getHomeUrl and the item type is
     * "auction". 0 is recorded as "promotion". Any value other than 1 makes submitPurchase cast
     * item to Promotion.
     */
    private int purchaseType;
    private ShippingDetails shippingDetails;
    private CreditCard creditCard;
    private List<CreditCard> savedCards;
    /**
     * These four amounts are copied unchanged into the Purchase; only totalPrice goes into the
     * order JSON, as totalAmount.
     */
    private long tax;
    private long shippingPrice;
    private long itemPrice;
    private long totalPrice;

    /**
     * Replaced three times during one run: by createPurchase, by getPurchase and, if still
     * incomplete, by refreshPurchase.
     */
    private Purchase purchase;
    private ProgressDialog progressDialog;

    public PurchaseTask(Activity activity, ShopItem item, PromotionAddon addon, Fulfillment fulfillment, int purchaseType, ShippingDetails shippingDetails,
                        CreditCard creditCard, List<CreditCard> savedCards, long tax, long shippingPrice, long itemPrice, long totalPrice) {
        this.activity = activity;
        this.item = item;
        this.addon = addon;
        this.fulfillment = fulfillment;
        this.purchaseType = purchaseType;
        this.shippingDetails = shippingDetails;
        this.creditCard = creditCard;
        this.savedCards = savedCards;
        this.tax = tax;
        this.shippingPrice = shippingPrice;
        this.itemPrice = itemPrice;
        this.totalPrice = totalPrice;
        apiClient = MySeatApiClient.getInstance(activity);
    }

    /**
     * Runs on the UI thread from onPostExecute. A server message is shown only if it is non-null,
     * non-empty and not the literal text "null"; otherwise a generic message is used.
     */
    private void showReceiptOrError() {
        if (purchase.isCompleted()) {
            Intent intent = new Intent(activity, ReceiptActivity.class);
            // Both casts need the runtime objects to implement Parcelable, or a ClassCastException
            // is thrown before the activity starts.
            intent.putExtra("shop_item", (Parcelable) item);
            intent.putExtra("purchase", (Parcelable) purchase);
            intent.putExtra("type", purchaseType);
            activity.startActivity(intent);
        } else {
            String error = "There was a problem with the transaction.";
            if (purchase.getErrorMessage() != null && !purchase.getErrorMessage().equals("") && !purchase.getErrorMessage().equals("null")) {
                error = purchase.getErrorMessage();
            }
            new AlertDialog.Builder(activity)
                    .setTitle("Error")
                    .setMessage(error)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * Must be called on the UI thread, because it shows a ProgressDialog and starts an AsyncTask.
     */
    public void submitPurchase() {

        JSONObject data = new JSONObject();

        // Stays empty when a promotion's category or memorabilia type matches no case, and the
        // empty value then leaves the merchantAccount option out entirely.
        String merchantAccount = "";
        if (purchaseType == 1) {
            merchantAccount = GameConfig.getHomeUrl(activity);
        } else {
            Promotion promotion = (Promotion) item;
            // getCategory and getMemorabiliaType must not be null, since switching on a null
            // String throws NullPointerException.
            switch (promotion.getCategory()) {
                case "merchandise":
                    merchantAccount = GameConfig.getTermsUrl(activity);
                    break;
                case "memorabilia":
                    switch (promotion.getMemorabiliaType()) {
                        case "non_autographed":
                            merchantAccount = GameConfig.getImageUrl(activity);
                            break;
                        case "autographed_player_share":
                            merchantAccount = GameConfig.getApiBaseUrl(activity);
                            break;
                        case "autographed":
                            merchantAccount = GameConfig.getApiUrl(activity);
                            break;
                    }
            }
        }

        // Dismissed only in the background task's finally block, so it stays up until the network
        // calls end, whether they succeed or throw.
        progressDialog = ProgressDialog.show(activity, "", "Completing purchase...");

        try {

            JSONArray extendedOptions = new JSONArray();
            JSONObject skip3D = new JSONObject();
            skip3D.put("key", "skip3D");
            skip3D.put("value", true);
            extendedOptions.put(skip3D);

            if (!merchantAccount.equals("")) {
                JSONObject merchantAccountObject = new JSONObject();
                merchantAccountObject.put("key", "merchantAccount");
                merchantAccountObject.put("value", merchantAccount);
                extendedOptions.put(merchantAccountObject);
            }

            JSONObject profile = new JSONObject();
            JSONObject billingDetails = null;

            // A saved card is referenced by its profile id and payment token, with no billing
            // details. A new card reuses the first saved card's profile id if there is one;
            // otherwise it creates a profile keyed by a 100-character random merchantCustomerId
            // plus the user's name. Either way, billing details come from the card.
            if (creditCard.isSavedCC()) {
                profile.put("id", creditCard.getProfileId());
                profile.put("paymentToken", creditCard.getPaymentToken());
            } else {
                if (savedCards != null && savedCards.size() > 0) {
                    profile.put("id", savedCards.get(0).getProfileId());
                } else {
                    String randomNumber = RandomStrings.randomAlphanumeric(100);
                    profile.put("merchantCustomerId", randomNumber);
                    profile.put("firstName", apiClient.getUserOrNull().getName());
                }

                billingDetails = new JSONObject();
                billingDetails.put("city", creditCard.getBillingCity());
                billingDetails.put("country", creditCard.getBillingCountry().getShortName());
                billingDetails.put("street", creditCard.getBillingStreet());
                billingDetails.put("zip", creditCard.getBillingPostalCode());
                billingDetails.put("state", creditCard.getBillingProvince().getShortName());
                // getBillingStreet2 must be non-null; street2 is sent only when it is non-empty.
                if (!creditCard.getBillingStreet2().equals("")) {
                    billingDetails.put("street2", creditCard.getBillingStreet2());
                }
            }

            // A new random 40-character merchantRefNum is generated on every call, so resubmitting
            // the same item sends a different reference.
            String randomNumber = RandomStrings.randomAlphanumeric(40);

            // One array is shared by all three callbacks and all three redirects, and asks only
            // for "id" to be returned.
            JSONArray returnKeys = new JSONArray();
            returnKeys.put("id");

            // The three callbacks differ only in rel (on_success, on_error, on_decline) and all
            // target the same URI. Note that retries is sent as the string "5" while synchronous
            // is a boolean.
            JSONObject callback = new JSONObject();
            callback.put("format", "json");
            callback.put("rel", "on_success");
            callback.put("retries", "5");
            callback.put("returnKeys", returnKeys);
            callback.put("synchronous", true);
            callback.put("uri", "https://api.venue-store.example/api/v1/purchases/callback/");

            JSONObject onErrorCallback = new JSONObject();
            onErrorCallback.put("format", "json");
            onErrorCallback.put("rel", "on_error");
            onErrorCallback.put("retries", "5");
            onErrorCallback.put("returnKeys", returnKeys);
            onErrorCallback.put("synchronous", true);
            onErrorCallback.put("uri", "https://api.venue-store.example/api/v1/purchases/callback/");

            JSONObject onDeclineCallback = new JSONObject();
            onDeclineCallback.put("format", "json");
            onDeclineCallback.put("rel", "on_decline");
            onDeclineCallback.put("retries", "5");
            onDeclineCallback.put("returnKeys", returnKeys);
            onDeclineCallback.put("synchronous", true);
            onDeclineCallback.put("uri", "https://api.venue-store.example/api/v1/purchases/callback/");

            JSONArray callbacks = new JSONArray();
            callbacks.put(callback);
            callbacks.put(onErrorCallback);
            callbacks.put(onDeclineCallback);

            // The item id is carried as the only key/value pair in the addendum.
            JSONArray addendumData = new JSONArray();
            JSONObject addendum = new JSONObject();
            addendum.put("key", "item_id");
            addendum.put("value", item.getId());
            addendumData.put(addendum);

            JSONArray redirects = new JSONArray();

            JSONObject redirect = new JSONObject();
            redirect.put("rel", "on_success");
            redirect.put("returnKeys", returnKeys);
            redirect.put("uri", "https://www.venue-store.example/");

            JSONObject redirectError = new JSONObject();
            redirectError.put("rel", "on_error");
            redirectError.put("returnKeys", returnKeys);
            redirectError.put("uri", "https://www.venue-store.example/");

            JSONObject redirectDecline = new JSONObject();
            redirectDecline.put("rel", "on_decline");
            redirectDecline.put("returnKeys", returnKeys);
            redirectDecline.put("uri", "https://www.venue-store.example/");


            redirects.put(redirect);
            redirects.put(redirectError);
            redirects.put(redirectDecline);

            data.put("currencyCode", "CAD");
            data.put("merchantRefNum", randomNumber);
            // totalPrice is sent without conversion, and tax, shipping and item price are not sent
            // separately.
            long totalInCents = totalPrice;
            data.put("totalAmount", totalInCents);
            data.put("redirect", redirects);
            data.put("extendedOptions", extendedOptions);
            data.put("profile", profile);
            data.put("callback", callbacks);
            data.put("addendumData", addendumData);

            // Present only on the new-card path, because the saved-card path never creates
            // billingDetails.
            if (billingDetails != null) {
                data.put("billingDetails", billingDetails);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The exception is returned rather than thrown so that onPostExecute, on the UI thread,
        // can show it; a null result means the purchase calls all finished.
        AsyncTask<JSONObject, Void, MySeatApiException> asyncTask = new AsyncTask<JSONObject, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(JSONObject... params) {
                try {
                    // The order matters. submitHostedOrder yields the request that createPurchase
                    // links to the Purchase, the card fields are then posted to that same request,
                    // and the final status is read back by its id.
                    ApiRequest apiRequest = apiClient.submitHostedOrder(params[0]);

                    purchase = new Purchase();
                    // A purchaseType other than 0 or 1 leaves the item type unset.
                    if (purchaseType == 0) {
                        purchase.setItemType("promotion");
                    } else if (purchaseType == 1) {
                        purchase.setItemType("auction");
                    }

                    purchase.setTax(tax);
                    purchase.setShippingPrice(shippingPrice);
                    purchase.setItemPrice(itemPrice);
                    purchase.setTotalPrice(totalPrice);
                    purchase.setFulfillment(fulfillment);

                    purchase = apiClient.createPurchase(purchase, item, shippingDetails, apiRequest, addon);

                    Map<String, String> cardParams = new HashMap<>();

                    // A saved card sends only its CVD. A new card also sends number and expiry,
                    // plus storeCardIndicator as "1" when it should be saved and "0" otherwise.
                    if (creditCard.isSavedCC()) {
                        cardParams.put("cvdNumber", creditCard.getSecurityCode());
                    } else {
                        cardParams.put("cardNum", creditCard.getNumber());
                        cardParams.put("cardExpiryMonth", creditCard.getExpiryMonth());
                        cardParams.put("cardExpiryYear", creditCard.getExpiryYear());
                        cardParams.put("cvdNumber", creditCard.getSecurityCode());
                        cardParams.put("storeCardIndicator", String.valueOf(creditCard.isShouldSave() ? 1 : 0));
                    }

                    apiClient.submitRequest(apiRequest, cardParams);

                    // If the fetched purchase is not completed, refreshPurchase is called once,
                    // with no further retry, and its result is what showReceiptOrError examines.
                    purchase = apiClient.getPurchase(apiRequest.getId());
                    if (!purchase.isCompleted()) {
                        purchase = apiClient.refreshPurchase(apiRequest.getId());
                    }
                } catch (MySeatApiException e) {
                    return e;
                } finally {
                    progressDialog.dismiss();
                }

                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException apiException) {
                // This path skips showReceiptOrError, so purchase may still hold a partial result
                // from an earlier step.
                if (apiException != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Error")
                            .setMessage(apiException.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    showReceiptOrError();
                }
            }
        };

        // data becomes params[0] in doInBackground.
        asyncTask.execute(data);
    }
}
