/*
 * Places auction bids through the event store's screens and checks the high bid the server
 * records. openAuction reuses PromoTest.launch, signs in, follows the link to the store list, taps
 * the "Game-worn jersey" row and returns its details screen. Each test enters a bid, presses the
 * bid button, settles, then reads auction 221 through the client, whose current bid is in cents.
 */
package com.veltavo.android.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The event's store from its link, then an auction from the list. */
    private PromotionDetailsActivity openAuction() throws Exception {
        Activity main = com.veltavo.android.promo.PromoTest.launch("gherbo://events/promotions?id=41");
        // A full start of the app signs the client out; the user signs in again.
        client.login("sam@veltavo.example", "sam12345");
        Activity list = AppRun.follow(main);
        List<String> texts = AppRun.texts(list);
        // Both items must be listed before one is picked. On failure the message shows every text
        // found.
        assertTrue(texts.toString(), texts.contains("Signed ball") && texts.contains("Game-worn jersey"));
        RecyclerView rows = list.findViewById(R.id.recycler);
        // A RecyclerView holds only laid-out rows, so the wanted row is sought among its current
        // children. Every row with a matching name is clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView name = rows.getChildAt(i).findViewById(R.id.promo_name);
            if (name != null && name.getText().toString().equals("Game-worn jersey")) rows.getChildAt(i).performClick();
        }
        // AppRun.next takes the details screen that the row click started.
        PromotionDetailsActivity details = AppRun.next(list);
        assertTrue(AppRun.texts(details).contains("Worn in the home opener."));
        return details;
    }

    @Test
    public void bidOnAnAuction() throws Exception {
        PromotionDetailsActivity details = openAuction();
        ((EditText) details.findViewById(R.id.bid_amount)).setText("90");
        details.findViewById(R.id.btn_place_bid).performClick();
        AppRun.settle();

        // The dollar entry is stored in cents: "90" becomes 9000, shown below as $90.00.
        assertEquals(9000, client.getAuction(221).getCurrentBid());
        // Matched with startsWith because the label may carry more text after the amount.
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).stream().anyMatch(t -> t.startsWith("High Bid: $90.00")));
    }

    @Test
    public void aBidUnderTheHighBidShowsTheServersMessage() throws Exception {
        PromotionDetailsActivity details = openAuction();
        ((EditText) details.findViewById(R.id.bid_amount)).setText("0.5");
        details.findViewById(R.id.btn_place_bid).performClick();
        AppRun.settle();

        // The server's field error is shown as the field name, a colon, the message and a trailing
        // newline.
        assertEquals("max_bid: Your bid must be higher than the current bid.\n",
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // A bid of 0.5, that is 50 cents, is below the current 80 cents. It is rejected and the
        // stored bid stays unchanged.
        assertEquals(80, client.getAuction(221).getCurrentBid());
    }
}
