/*
 * Wraps a Google Play BillingClient as a process-wide singleton for two subscription products
 * whose ids come from GameConfig. Construction connects the client and then queries details for
 * both ids. The matching SkuDetails it stores are what the getters and the launch methods read,
 * and until that reply arrives those fields are null and isReady returns false. Purchases reported
 * by the billing library, or found again by restorePurchases, are each checked with the server in
 * an AsyncTask and, once accepted, acknowledged through the client or reported straight away.
 * Outcomes go to the single ResultListener set by setListener, and when that listener is a
 * Fragment its live Activity hosts the progress and error dialogs.
 */
package com.veltavo.android.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.veltavo.android.MySeatApplication;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener
{
    /**
     * Tag shared by every Log.d call in this class.
     */
    private static final String logTag = "f";

    /**
     * Run by startSetup once the client is connected, either immediately or from
     * onBillingSetupFinished.
     */
    private interface SetupCallback
    {
        void onReady();
    }

    /**
     * Receives the end of a verification or purchase flow: true with a null message, or false with
     * a localized string from app resources. Server errors from verification do not reach it; they
     * only show in a dialog when dialogs are enabled.
     */
    public interface ResultListener
    {
        void onResult(boolean success, String errorMessage);
    }

    /**
     * Created only when showError is true and a host Activity exists; dismissed in the background
     * step's finally block.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the most recently started verification. restorePurchases can start several in a row,
     * so cancelVerification and the dialog's cancel action reach only the last one.
     */
    private AsyncTask<Purchase, Void, MySeatApiException> verifyTask;
    private ResultListener listener;
    /**
     * Raw list from the last successful details query; being non-null is one of isReady's
     * conditions.
     */
    private List<SkuDetails> skuDetailsList;
    private BillingClient billingClient;

    /**
     * Set by onSkuDetailsResponse when an entry matches the configured id; while null, the getters
     * return null or 0.
     */
    private SkuDetails primarySku;
    private SkuDetails secondarySku;

    /**
     * Keeps whatever Context was passed to the first create call for as long as the process lives.
     */
    @SuppressLint("StaticFieldLeak")
    private static PurchaseManager instance;
    private Context context;
    private String primarySkuId;
    private String secondarySkuId;

    /**
     * Reads both product ids, then connects with querySkus as the follow-up, so details are
     * requested as soon as the client is ready.
     */
    private PurchaseManager(Context context)
    {
        this.context = context;
        // These GameConfig values are used as-is as product ids, both in the query and when
        // matching replies in onSkuDetailsResponse.
        primarySkuId = GameConfig.getDownloadUrl(context);
        secondarySkuId = GameConfig.getUpdateUrl(context);
        startSetup(this::querySkus);
    }

    /**
     * Asks for details of both ids in one request; the reply is delivered to onSkuDetailsResponse
     * by the billing library.
     */
    private void querySkus()
    {
        List<String> skuList = new ArrayList<> ();
        skuList.add(primarySkuId);
        skuList.add(secondarySkuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // The literal "subs" selects subscription products, the same type processExistingPurchases
        // queries with BillingClient.SkuType.SUBS.
        params.setSkusList(skuList).setType("subs");

        billingClient.querySkuDetailsAsync(params.build(), this::onSkuDetailsResponse);
    }

    /**
     * Creates the client on first use with this object as its purchase listener. The callback runs
     * right away if the client is already connected; otherwise it runs when connection setup
     * finishes.
     */
    private void startSetup(SetupCallback callback)
    {
        Log.d(logTag, "MYSEAT: setup billing client");

        if (billingClient == null)
        {
           // The billing library requires enablePendingPurchases before build; the client is then
           // kept for the object's lifetime.
           billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        }

        if (billingClient.isReady())
        {
            Log.d(logTag, "MYSEAT: Billing client is ready");
            if (callback != null)
            {
                callback.onReady();
            }
        }
        else
        {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult)
                {
                    // The callback runs for any result code, since billingResult is not checked
                    // here.
                    Log.d(logTag, "MYSEAT: Billing setup finished");
                    if (callback != null)
                    {
                        callback.onReady();
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    // Nothing reconnects here; the next startSetup call sees isReady false and
                    // opens a new connection.
                    Log.d(logTag, "MYSEAT: Billing service disconnected");
                }
            });
        }
    }

    // Verifies the purchase with the server, then acknowledges it if that has not happened yet
    private void verifyPurchase(Purchase purchase, boolean showError)
    {
        // showError is true for purchases from onPurchasesUpdated and false for restored ones, so
        // restores run without a progress dialog or error alert.
        verifyTask = new AsyncTask<Purchase, Void, MySeatApiException >()
        {
            @Override
            protected MySeatApiException doInBackground(Purchase... purchases)
            {
                Log.d(logTag, "MYSEAT: verifyPurchase: " + purchases[0].a());
                try
                {
                    MySeatApiClient client = MySeatApiClient.getInstanceWithTask(context, this);
                    client.verifyPurchase( purchases[0]);
                }
                catch (MySeatApiException e)
                {
                    // The failure is returned rather than thrown so onPostExecute can handle it on
                    // the main thread.
                    return e;
                }
                finally
                {
                    // Runs on both paths, so the dialog is gone before onPostExecute runs.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException error)
            {
                // On failure the listener is not called; with showError false the error is not
                // shown at all.
                if (error != null)
                {
                    if (showError)
                    {
                        Activity activity = getHostActivity();
                        if (activity != null)
                        {
                            new AlertDialog.Builder(getHostActivity()).setTitle(R.string.error_title)
                                    .setMessage(error.getMessage()).setPositiveButton(R.string.ok, null).show();
                        }
                    }
                }
                else
                {
                    // When this check is false the purchase is acknowledged and the listener is
                    // told only after the billing library replies; otherwise the listener is told
                    // at once.
                    if (!purchase.g())
                    {
                        Log.d(logTag, "MYSEAT: verify purchase " + purchase.a() + " successful. Acknowledging");
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder().b(purchase.d()).build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            // Any code other than OK counts as failure and sends the acknowledge
                            // error string; the code and debug message go only to the log.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                            {
                                Log.d(logTag, "MYSEAT purchase + " + purchase.a() + " acknowledged!");
                                listener.onResult(true, null);
                            }
                            else
                            {
                                Log.d(logTag, "MYSEAT purchase + " + purchase.a() + " NOT acknowledged. Error!." +
                                        " response code = " + billingResult.getResponseCode() + " debug message = " + billingResult.getDebugMessage());
                                listener.onResult(false, MySeatApplication.getAppContext().getString(R.string.purchase_acknowledge_error));
                            }
                        });
                    }
                    else
                    {
                        Log.d(logTag, "MYSEAT: verify purchase " + purchase.a() + " successful and already acknowledged.");
                        if (listener != null)
                        {
                            listener.onResult(true, null);
                        }
                    }

                }
            }

            @Override
            protected void onPreExecute()
            {
                // Runs on the main thread before the background step. Without a live host Activity
                // no dialog appears, and the user cannot cancel the check.
                if (showError)
                {
                    Activity activity = getHostActivity();
                    if (activity != null)
                    {
                        progressDialog = ProgressDialog.show(getHostActivity(), "",
                                MySeatApplication.getAppContext().getResources().getString(R.string.validating_purchase));
                        // Cancels whatever task verifyTask holds at the moment the dialog is
                        // cancelled.
                        progressDialog.setOnCancelListener(dialog -> {
                            if (verifyTask != null)
                            {
                                verifyTask.cancel(true);
                            }
                        });
                        progressDialog.setCancelable(true);
                    }
                }
            }
        }.execute(purchase);
    }

    /**
     * Returns the listener's Activity only when the listener is a Fragment attached to an Activity
     * that is neither finishing nor destroyed. In every other case it returns null and dialogs are
     * skipped.
     */
    private Activity getHostActivity()
    {
        if (listener != null && listener instanceof Fragment)
        {
            Fragment fragment = (Fragment) listener;
            Activity activity = fragment.getActivity();

            if (activity == null || activity.isDestroyed() || activity.isFinishing())
            {
                return null;
            }
            else
            {
                return activity;
            }
        }
        return null;
    }

    /**
     * Returns null until create has been called.
     */
    public static PurchaseManager getInstance()
    {
        return instance;
    }

    /**
     * Builds the single instance lazily; later calls ignore their context and return the existing
     * object.
     */
    public static PurchaseManager create(Context context)
    {
        if (instance == null)
        {
            instance = new PurchaseManager(context);
        }
        return instance;
    }

    /**
     * Stores the list and assigns each entry to primarySku or secondarySku by comparing the value
     * from f() with the two configured ids. Entries matching neither are ignored, and an id with
     * no entry leaves its field as it was. On a non-OK code nothing is changed.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList2)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            skuDetailsList = skuDetailsList2;
            if (skuDetailsList != null)
            {
                Log.d(logTag, "MYSEAT: adding " + skuDetailsList.size() + " skus");
                for (SkuDetails skuDetails : (List<SkuDetails>) skuDetailsList)
                {
                    String sku = skuDetails.f();
                    if (sku.equals(primarySkuId))
                    {
                        primarySku = skuDetails;
                    }
                    else if (sku.equals(secondarySkuId))
                    {
                        secondarySku = skuDetails;
                    }
                }
            }
        }
        else
        {
            Log.d(logTag, "MYSEAT: Unable to fetch SKUS. response code = " + billingResult.getResponseCode() + " debug message = " + billingResult.getDebugMessage());
        }
    }

    /**
     * Queries the client's subscription purchases synchronously and verifies each with showError
     * false. Several tasks may run at once, and each success calls the listener.
     */
    private void processExistingPurchases()
    {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getPurchasesList() == null)
        {
            Log.d(logTag, "MYSEAT: purchase list is null");
        }
        else
        {
            Log.d(logTag, "MYSEAT: " + result.getPurchasesList().size() + " purchases to process");

            for (Purchase purchase : result.getPurchasesList())
            {
                verifyPurchase(purchase, false);
            }
        }
    }

    /**
     * AsyncTask.cancel(true) stops onPostExecute from running for that task, so the listener gets
     * no result for it.
     */
    public void cancelVerification()
    {
        if (verifyTask != null)
        {
            verifyTask.cancel(true);
        }
    }

    /**
     * Makes sure the client is connected before processExistingPurchases queries it.
     */
    public void restorePurchases()
    {
        startSetup(this::processExistingPurchases);
    }

    public void setListener(ResultListener listener)
    {
        this.listener = listener;
    }

    /**
     * Relies on primarySku from a successful details query, which callers can check with isReady;
     * the outcome arrives later in onPurchasesUpdated.
     */
    public void launchPrimaryPurchase(Activity activity)
    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(primarySku).build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    public void launchSecondaryPurchase(Activity activity)
    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(secondarySku).build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    /**
     * True only after a list was stored and both products were matched, with both description
     * getters returning non-null.
     */
    public boolean isReady()
    {
        return skuDetailsList != null && getPrimaryDescription() != null && getSecondaryDescription() != null;
    }

    /**
     * Called by the billing library after a launched flow. With OK, each purchase is verified with
     * dialogs enabled; any other code, such as a user cancel, sends purchase_error to the
     * listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : purchases)
            {
                verifyPurchase(purchase, true);
            }
        }
        else
        {
            Log.d(logTag, "MYSEAT: unable to validate purchase. response code =  " + billingResult.getResponseCode() + " debug message = " + billingResult.getDebugMessage());
            if (listener != null)
            {
                listener.onResult(false, MySeatApplication.getAppContext().getString(R.string.purchase_error));
            }
        }
    }

    /**
     * The price and title getters return null, and the amount getters 0, while the matching
     * product has not been loaded.
     */
    public String getPrimaryPrice()
    {
        return primarySku == null ? null : primarySku.e();
    }

    public String getPrimaryTitle()
    {
        return primarySku == null ? null : primarySku.a();
    }

    public String getSecondaryPrice()
    {
        return secondarySku == null ? null : secondarySku.e();
    }

    public String getSecondaryTitle()
    {
        return secondarySku == null ? null : secondarySku.a();
    }

    public int getPrimaryAmount()
    {
        return primarySku == null ? 0 : primarySku.b();
    }

    public String getPrimaryDescription()
    {
        return primarySku == null ? null : primarySku.d();
    }

    public String getSecondaryDescription()
    {
        return secondarySku == null ? null : secondarySku.d();
    }

    /**
     * The configured ids are available even before any details load.
     */
    public String getPrimarySkuId()
    {
        return primarySkuId;
    }

    public String getSecondarySkuId()
    {
        return secondarySkuId;
    }

    public int getSecondaryAmount()
    {
        return secondarySku == null ? 0 : secondarySku.b();
    }
}
