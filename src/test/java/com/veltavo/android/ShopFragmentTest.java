/*
 * Hosts ShopFragment in a bare AppCompatActivity and checks that each tab of its pager loads its
 * own web store. It reads the last URL recorded by Robolectric's WebView shadow. Selecting the
 * second tab must move the pager to page 1 and leave the second store's address loaded there.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopFragmentTest {
    /** The shop tab of the groups whose shop is on the web: two stores, one per tab. */
    @Test
    public void eachTabShowsItsWebStore() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShopFragment shop = new ShopFragment();
        // commitNow attaches the fragment synchronously, so its view exists when settle runs and
        // the pager is read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shop).commitNow();
        AppRun.settle();

        ViewPager pager = shop.getView().findViewById(R.id.viewpager);
        assertEquals("https://www.shop-one.example/", loaded(pager, 0));
        ((TabLayout) shop.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        AppRun.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("https://shop-two.example/", loaded(pager, 1));
    }

    /**
     * Takes the pager's child at the given index as that page and reads the URL last loaded by the
     * WebView inside it.
     */
    private static String loaded(ViewPager pager, int page) {
        WebView web = (WebView) ((android.view.ViewGroup) pager.getChildAt(page)).findViewById(R.id.webview);
        return shadowOf(web).getLastLoadedUrl();
    }
}
