/*
 * Decides from the extras or a deep link whether it shows a promotion or an auction, and which id,
 * then fetches the item through load and fills the screen in showItem. load is also the bid path:
 * given an amount in cents, it bids on the shown auction and redraws with the item the server
 * returns. The single task field keeps at most one request in flight, and onDestroy cancels it.
 * onPlaceBid checks sign-in and membership before it calls load.
 */
package com.veltavo.android.promotions;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.LoginSignupActivity;
import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.holders.PromotionViewHolder;
import com.veltavo.android.model.Auction;
import com.veltavo.android.model.ShopItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.StringUtils;
import com.veltavo.gherbo.R;

import java.util.HashMap;

/**
 * One promotion (extra "type" 1) or auction (type 2), by "item_id" or the deep link's id. An
 * auction that is running takes bids.
 */
public class PromotionDetailsActivity extends AppCompatActivity {

    private long itemId;
    private boolean isAuction;
    /**
     * The last item shown; the bid path sends it as the Auction being bid on.
     */
    private ShopItem item;
    /**
     * Non-null while a fetch or bid is running; load refuses to start another until onPostExecute
     * clears it.
     */
    private AsyncTask<Void, Void, ShopItem> task;

    private View bidContainer;
    private EditText bidAmountView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_details);
        ActionBarStyler.styleTitle(this);

        // The extras give the defaults, id -1 and type 1, so only type 2 means an auction.
        itemId = getIntent().getLongExtra("item_id", -1);
        isAuction = getIntent().getIntExtra("type", 1) == 2;
        Uri data = getIntent().getData();
        if (data != null && data.getQueryParameter("id") != null) {
            try {
                itemId = Long.parseLong(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                itemId = -1;
            }
            // For a link, the kind comes from the link and overrides the "type" extra: text
            // containing "auctions" after stripSchemeAndQuery means an auction.
            isAuction = StringUtils.stripSchemeAndQuery(data.toString()).contains("auctions");
        }

        HashMap<String, String> params = new HashMap<>();
        // The id is logged under a key that names its kind, so an auction link with id 42 logs
        // auction_id 42.
        params.put(isAuction ? "auction_id" : "promotion_id", String.valueOf(itemId));
        Analytics.tracker.trackScreen(isAuction ? "Auction Details" : "Promotion Details", params);

        bidContainer = findViewById(R.id.bid_container);
        bidAmountView = findViewById(R.id.bid_amount);
        findViewById(R.id.btn_place_bid).setOnClickListener(this::onPlaceBid);

        load(null);
    }

    /**
     * Fetches the item, or with a bid amount (in cents) bids on the auction and shows what the
     * server answers.
     */
    private void load(final Integer bidCents) {
        // A second call while one is running is dropped, so a bid tapped during the first load or
        // during another bid does nothing.
        if (task != null) {
            return;
        }
        task = new AsyncTask<Void, Void, ShopItem>() {
            private MySeatApiException error;

            @Override
            protected ShopItem doInBackground(Void... voids) {
                try {
                    MySeatApiClient api = MySeatApiClient.getInstanceWithTask(PromotionDetailsActivity.this, this);
                    if (bidCents != null) {
                        // A bid always goes to the item on screen; itemId and isAuction only
                        // choose what the plain fetch loads.
                        return api.placeBid((Auction) item, bidCents);
                    }
                    return isAuction ? api.getAuction(itemId) : api.getPromotion(itemId);
                } catch (MySeatApiException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ShopItem result) {
                // Cleared before the result is handled so a new load can start from here on; an
                // error keeps the shown item and the typed amount.
                task = null;
                if (error != null) {
                    new AlertDialog.Builder(PromotionDetailsActivity.this)
                            .setTitle(error.getTitle())
                            .setMessage(error.getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                } else if (result != null) {
                    if (bidCents != null) {
                        // Only a successful bid empties the amount field, so a failed bid keeps
                        // what the user typed.
                        bidAmountView.setText("");
                    }
                    showItem(result);
                }
            }
        };
        task.execute();
    }

    private void showItem(ShopItem shopItem) {
        item = shopItem;
        setTitle(shopItem.getName());
        // Binds the shared promotion row views over this screen's content, as a non-header row.
        new PromotionViewHolder(this, findViewById(android.R.id.content)).bind(new PromotionListItem(shopItem, false), this);

        TextView bannerView = findViewById(R.id.banner_text);
        // A null or empty banner text both clears and hides the banner.
        boolean hasBanner = shopItem.getBannerText() != null && !shopItem.getBannerText().equals("");
        bannerView.setText(hasBanner ? shopItem.getBannerText() : "");
        bannerView.setVisibility(hasBanner ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.description)).setText(shopItem.getDescription());

        TextView itemNumberView = findViewById(R.id.item_number);
        itemNumberView.setVisibility(shopItem.isAuction() ? View.VISIBLE : View.GONE);
        if (shopItem.isAuction()) {
            Auction auction = (Auction) shopItem;
            itemNumberView.setText(getString(R.string.item_number, auction.getItemNumber()));
            // The bid form shows only while the auction runs, that is, started and not yet ended;
            // a promotion never shows it.
            bidContainer.setVisibility(auction.isStarted() && !auction.isEnded() ? View.VISIBLE : View.GONE);
        } else {
            bidContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Bids need a signed-in user, and a members-only auction a member. The amount is typed in
     * dollars and sent in cents.
     */
    private void onPlaceBid(View view) {
        MySeatApiClient api = MySeatApiClient.getInstance(this);
        // A signed-out user goes to sign-in instead, and the bid is not kept, so they must tap
        // again on return.
        if (!api.isLoggedIn()) {
            Intent intent = new Intent(this, LoginSignupActivity.class);
            intent.putExtra("requestCode", 1);
            startActivity(intent);
            return;
        }
        // The first value of getMembershipStatus tells whether the user is a member; for a
        // members-only auction, other users get the subscribe screen, which closes itself once
        // they subscribe.
        if (((Auction) item).isMembersOnly() && !api.getMembershipStatus().first) {
            Intent intent = new Intent(this, ExclusiveInfoActivity.class);
            intent.putExtra("FINISH_ON_SUBSCRIBE", true);
            startActivityForResult(intent, 11699);
            return;
        }
        double dollars;
        try {
            // Empty or non-numeric text throws here and puts the price error on the field instead
            // of bidding.
            dollars = Double.parseDouble(bidAmountView.getText().toString());
        } catch (NumberFormatException e) {
            bidAmountView.setError(getString(R.string.error_enter_price));
            return;
        }
        // Dollars become cents with rounding, so "12.5" is sent as 1250.
        load((int) Math.round(dollars * 100));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen is destroyed is cancelled, so its result is
        // never delivered to the views.
        if (task != null) {
            task.cancel(true);
        }
    }
}
