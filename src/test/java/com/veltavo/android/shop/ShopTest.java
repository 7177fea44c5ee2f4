/*
 * Opens the shop through FragmentWrapperActivity with fragment_type "shop" and checks that the
 * server's collection names are listed.
 */
package com.veltavo.android.shop;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltavo.android.AppRun;
import com.veltavo.android.ui.FragmentWrapperActivity;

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
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * The shop lists the server's collections. Their products come from the Shopify store whose
     * domain and token are hex-keyed settings that this build's ingame.properties leaves out.
     */
    @Test
    public void theShopListsItsCollections() {
        // The wrapper chooses the fragment it hosts from the fragment_type extra.
        FragmentWrapperActivity shop = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_type", "shop"));
        // The collection names are matched in capitals, as they appear on screen.
        assertTrue(AppRun.texts(shop).toString(), AppRun.texts(shop).containsAll(Arrays.asList("JERSEYS", "CAPS")));
    }
}
