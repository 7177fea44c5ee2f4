/*
 * Reads a shop item and a purchase from the intent and fills a static receipt layout from them;
 * nothing is loaded from the network. Missing extras close the screen at once, the item number
 * appears only for type 1, and every amount in cents goes through formatCents.
 */
package com.veltavo.android.payment;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Fulfillment;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.Locale;

/**
 * Receipt of a completed purchase ("purchase") of a shop item ("shop_item"; "type" 0 a
 * promotion, 1 an auction): confirmation and order numbers, the price lines and how the item is
 * fulfilled.
 */
public class ReceiptActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        setTitle(R.string.receipt);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Receipt");

        ShopItem item = (ShopItem) getIntent().getParcelableExtra("shop_item");
        Purchase purchase = getIntent().getParcelableExtra("purchase");
        // Every field below needs both extras, so the screen closes instead of showing a partial
        // receipt.
        if (item == null || purchase == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.name)).setText(item.getName());
        // An auction is identified by its item number as well.
        TextView itemNumberView = findViewById(R.id.item_number);
        // A missing type reads as 0, so the item number is hidden.
        if (getIntent().getIntExtra("type", 0) == 1) {
            itemNumberView.setText(getString(R.string.item_number, item.getItemNumber()));
        } else {
            itemNumberView.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.confirmation_number)).setText(
                getString(R.string.confirmation_number, purchase.getConfirmationNumber()));
        ((TextView) findViewById(R.id.order_id)).setText(getString(R.string.order_id, purchase.getOrderId()));
        ((TextView) findViewById(R.id.item_price)).setText(formatCents(purchase.getItemPrice()));
        ((TextView) findViewById(R.id.shipping_price)).setText(formatCents(purchase.getShippingPrice()));
        ((TextView) findViewById(R.id.tax)).setText(formatCents(purchase.getTax()));
        ((TextView) findViewById(R.id.total_price)).setText(formatCents(purchase.getTotalPrice()));

        Fulfillment fulfillment = purchase.getFulfillment();
        TextView fulfillmentView = findViewById(R.id.fulfillment);
        // The fulfillment's name and instructions go on two lines; without a fulfillment the view
        // is hidden.
        if (fulfillment != null) {
            fulfillmentView.setText(fulfillment.getName() + "\n" + fulfillment.getInstructions());
        } else {
            fulfillmentView.setVisibility(View.GONE);
        }
    }

    /**
     * Divides by 100.0 and formats with two decimals and grouping: 1999 gives $19.99 and 123456
     * gives $1,234.56. Locale.US fixes the separators whatever the device locale.
     */
    private static String formatCents(long cents) {
        return String.format(Locale.US, "$%1$,.2f", cents / 100.0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
