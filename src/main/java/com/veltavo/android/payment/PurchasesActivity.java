/*
 * Loads the user's purchases once in onCreate and lists them, sending users without a session to
 * LoginSignupActivity instead. The AsyncTask calls loadCurrentUser and getPurchases in the
 * background and keeps any MySeatApiException in a field. onPostExecute then either shows that
 * error in a dialog or hands the list to showPurchases. A row whose purchase names an auction or a
 * promotion opens ReceiptActivity with that item, the purchase and a type flag.
 */
package com.veltavo.android.payment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.List;
import java.util.Locale;

/**
 * The signed-in user's purchases; a tap shows the purchase's receipt.
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * Held so that onDestroy can cancel a load still running; onPostExecute sets it back to null.
     */
    private AsyncTask<Void, Void, List<Purchase>> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a session there is nobody to load purchases for, so the screen finishes before
        // any layout is set.
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            Intent intent = new Intent(this, LoginSignupActivity.class);
            intent.putExtra("requestCode", 1);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_purchases);
        setTitle(R.string.main_menu_purchases);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Purchases");

        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        task = new AsyncTask<Void, Void, List<Purchase>>() {
            private MySeatApiException error;

            @Override
            protected List<Purchase> doInBackground(Void... voids) {
                try {
                    MySeatApiClient api = MySeatApiClient.getInstanceWithTask(PurchasesActivity.this, this);
                    return api.getPurchases(api.loadCurrentUser(false));
                } catch (MySeatApiException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Purchase> purchases) {
                task = null;
                progressBar.setVisibility(View.GONE);
                if (error != null) {
                    new AlertDialog.Builder(PurchasesActivity.this)
                            .setTitle(error.getTitle())
                            .setMessage(error.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else if (purchases != null) {
                    showPurchases(purchases);
                }
            }
        };
        task.execute();
    }

    private void showPurchases(List<Purchase> purchases) {
        ViewGroup container = findViewById(R.id.purchases_container);
        for (Purchase purchase : purchases) {
            // The auction wins when both are set. With neither, item is null and the row falls
            // back to the order id.
            ShopItem item = purchase.getAuction() != null ? purchase.getAuction() : purchase.getPromotion();
            // For the price below, a total of 123456 cents prints $1,234.56; Locale.US keeps the
            // dot and the comma whatever the device locale.
            View row = getLayoutInflater().inflate(R.layout.row_purchase, container, false);
            ((TextView) row.findViewById(R.id.name)).setText(item != null ? item.getName() : purchase.getOrderId());
            ((TextView) row.findViewById(R.id.confirmation_number)).setText(
                    getString(R.string.confirmation_number, purchase.getConfirmationNumber()));
            // Prices are in cents.
            ((TextView) row.findViewById(R.id.price)).setText(
                    String.format(Locale.US, "$%1$,.2f", purchase.getTotalPrice() / 100.0));
            // Rows without an item get no click listener, since ReceiptActivity needs the item.
            if (item != null) {
                row.setOnClickListener(v -> openReceipt(purchase, item));
            }
            container.addView(row);
        }
        // The container is filled once and never cleared, since this screen loads only in
        // onCreate; an empty list shows the no-results view.
        findViewById(R.id.no_results_view).setVisibility(purchases.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openReceipt(Purchase purchase, ShopItem item) {
        Intent intent = new Intent(this, ReceiptActivity.class);
        // Both objects travel as Parcelable extras, which ReceiptActivity reads back under the
        // same keys.
        intent.putExtra("shop_item", (Parcelable) item);
        intent.putExtra("purchase", (Parcelable) purchase);
        // Type 0 is a promotion and 1 an auction, as PurchaseTask passes it.
        intent.putExtra("type", item.isAuction() ? 1 : 0);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // Cancelling keeps the finished request from updating this screen's views.
            task.cancel(true);
        }
    }
}
