package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Spinner;

import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostAdActivityTest {
    private MySeatApiClient client;

    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private List<MarketplaceItem> mine() throws Exception {
        return client.getMarketplaceItems(Collections.singletonList(new Pair<>("user_id", String.valueOf(client.getUserId()))));
    }

    @Test
    public void postAnAd() throws Exception {
        PostAdActivity post = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class));
        post.findViewById(R.id.btnSelling).performClick();
        ((EditText) post.findViewById(R.id.fieldTitle)).setText("Bobblehead");
        ((EditText) post.findViewById(R.id.fieldDescription)).setText("Still boxed.");
        ((EditText) post.findViewById(R.id.fieldPriceAmount)).setText("15");
        ((EditText) post.findViewById(R.id.fieldEmail)).setText("sam@veltavo.example");
        post.findViewById(R.id.btnPostAd).performClick();
        AppRun.settle();

        assertTrue(post.isFinishing());
        boolean found = false;
        for (MarketplaceItem item : mine()) {
            if ("Bobblehead".equals(item.getTitle())) {
                found = true;
                assertEquals("fixed", item.getPriceType());
                assertEquals("15.00", item.getPrice());
            }
        }
        assertTrue(found);
    }

    @Test
    public void editAnAd() throws Exception {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class)
                .putExtra("marketplace_item", (Parcelable) client.getMarketplaceItem(192));
        PostAdActivity post = AppRun.start(edit);
        EditText title = post.findViewById(R.id.fieldTitle);
        assertEquals("Two tickets, section 101", title.getText().toString());
        title.setText("Two tickets, section 102");
        post.findViewById(R.id.btnPostAd).performClick();
        AppRun.settle();

        assertEquals("Two tickets, section 102", client.getMarketplaceItem(192).getTitle());
    }

    @Test
    public void anAdWithoutEmailOrPhoneIsRefused() throws Exception {
        PostAdActivity post = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class));
        post.findViewById(R.id.btnSelling).performClick();
        ((EditText) post.findViewById(R.id.fieldTitle)).setText("Bobblehead");
        ((EditText) post.findViewById(R.id.fieldDescription)).setText("Still boxed.");
        ((Spinner) post.findViewById(R.id.priceTypeDropdown)).setSelection(1);
        post.findViewById(R.id.btnPostAd).performClick();
        AppRun.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(post.getString(R.string.please_enter_one_option), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(1, mine().size());
    }
}
