/*
 * Drives the ad-posting form as a signed-in fan and checks the outcome by asking the server for
 * the fan's own marketplace items, not by trusting the screen. Each test fills the fields, clicks
 * the post button, then calls AppRun.settle so that queued work finishes before any assertion. One
 * test posts a fixed-price ad and finds it by title. The other clears both contact fields, then
 * expects a dialog and no new item.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;

import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostAdActivityTest extends FanSession {
    /**
     * Asks for marketplace items with the user_id parameter set to the inherited client's user id,
     * so only this user's items come back; both tests read server state through it.
     */
    private List<MarketplaceItem> mine() throws Exception {
        return client.getMarketplaceItems(Collections.singletonList(new Pair<>("user_id", String.valueOf(client.getUserId()))));
    }

    @Test
    public void postAnAd() throws Exception {
        PostAdActivity post = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class));
        // The selling option is chosen before any field is filled, the same order a user would
        // follow on the form.
        post.findViewById(R.id.btnSelling).performClick();
        ((EditText) post.findViewById(R.id.fieldTitle)).setText("Bobblehead");
        ((EditText) post.findViewById(R.id.fieldDescription)).setText("Still boxed.");
        ((EditText) post.findViewById(R.id.fieldPriceAmount)).setText("15");
        ((EditText) post.findViewById(R.id.fieldEmail)).setText("sam@veltavo.example");
        post.findViewById(R.id.btnPostAd).performClick();
        // Lets the post request and its callbacks run; without it, isFinishing and the server
        // lookup would be checked before the activity has answered.
        AppRun.settle();

        assertTrue(post.isFinishing());
        boolean found = false;
        for (MarketplaceItem item : mine()) {
            if ("Bobblehead".equals(item.getTitle())) {
                found = true;
                // No price type is picked in this test, yet the ad must be stored as fixed, with
                // the typed 15 formatted to two decimals as 15.00.
                assertEquals("fixed", item.getPriceType());
                assertEquals("15.00", item.getPrice());
            }
        }
        assertTrue(found);
    }

    @Test
    public void anAdWithoutEmailOrPhoneIsRefused() throws Exception {
        PostAdActivity post = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class));
        post.findViewById(R.id.btnSelling).performClick();
        ((EditText) post.findViewById(R.id.fieldTitle)).setText("Bobblehead");
        ((EditText) post.findViewById(R.id.fieldDescription)).setText("Still boxed.");
        ((Spinner) post.findViewById(R.id.priceTypeDropdown)).setSelection(1);
        // The form starts with the user's own email; the user clears it.
        ((EditText) post.findViewById(R.id.fieldEmail)).setText("");
        ((EditText) post.findViewById(R.id.fieldPhone)).setText("");
        post.findViewById(R.id.btnPostAd).performClick();
        AppRun.settle();

        assertEquals(post.getString(R.string.please_enter_one_option),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The fan's list must still hold exactly one item after the refusal, which shows the form
        // sent nothing to the server.
        assertEquals(1, mine().size());
    }
}
