package com.veltavo.android.payment;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.CreditCard;
import com.veltavo.android.model.Promotion;
import com.veltavo.android.model.Purchase;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTaskTest {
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

    /** A promotion paid with the saved card through a hosted order ends on its receipt. */
    @Test
    public void payingForAPromotionShowsTheReceipt() throws Exception {
        Activity promotion = AppRun.follow(com.veltavo.android.promo.PromoTest.launch("gherbo://promotions?id=211"));
        Promotion item = client.getPromotion(211);
        List<CreditCard> cards = client.getCreditCards(client.loadCurrentUser(false));
        CreditCard card = cards.get(0);
        card.setSecurityCode("123");

        new PurchaseTask(promotion, item, null, item.getFulfillments().get(0), 0, null, card, cards, 600, 0, 12000, 12600)
                .submitPurchase();
        AppRun.settle();

        ReceiptActivity receipt = AppRun.next(promotion);
        Purchase purchase = receipt.getIntent().getParcelableExtra("purchase");
        assertTrue(purchase.isCompleted());
        assertTrue(AppRun.texts(receipt).toString(), AppRun.texts(receipt).containsAll(java.util.Arrays.asList(
                "Signed ball", "$120.00", "$6.00", "$126.00", receipt.getString(R.string.order_id, purchase.getOrderId()))));
    }
}
