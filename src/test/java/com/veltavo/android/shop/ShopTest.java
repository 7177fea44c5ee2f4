package com.veltavo.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void buyAJerseyThroughTheWebCheckout() {
        FragmentWrapperActivity shop = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_type", "shop"));
        assertTrue(AppRun.texts(shop).toString(), AppRun.texts(shop).containsAll(Arrays.asList("Jerseys", "Caps")));

        ((ViewGroup) shop.findViewById(R.id.shop_collections_container)).getChildAt(0).performClick();
        ShopifyListActivity list = AppRun.next(shop);
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).containsAll(Arrays.asList("Home jersey", "Away jersey")));

        RecyclerView rows = list.findViewById(R.id.shop_recycler_view);
        rows.getChildAt(0).performClick();
        ShopifyDetailsActivity details = AppRun.next(list);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Home jersey"));
        details.findViewById(R.id.btn_add_to_cart).performClick();
        assertEquals(1, CartManager.getCart().getTotalQuantity());

        Activity cart = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), ShopifyShoppingCartActivity.class));
        assertTrue(AppRun.texts(cart).toString(), AppRun.texts(cart).contains("Home jersey"));
        cart.findViewById(R.id.checkout).performClick();
        AppRun.settle();

        Intent web = shadowOf(cart).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString(), web.getDataString().startsWith("https://rams-shop.myshopify.com/checkouts/"));
    }
}
