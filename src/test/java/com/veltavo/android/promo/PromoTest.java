package com.veltavo.android.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** Starts the app from the link; the timed splash goes after 1.5 s, and then the link is handled. */
    public static Activity launch(String link) {
        Activity main = AppRun.start(AppRun.intentFor(link));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        AppRun.settle();
        return main;
    }

    @Test
    public void theAppOpensWithThePromoPopupAndItsButtonFollowsItsLink() {
        Activity main = launch(null);
        PromoPopupWindow popup = AppRun.next(main);
        assertTrue(AppRun.texts(popup).containsAll(java.util.Arrays.asList("Welcome back!", "Check in at the game for a prize.")));

        ViewGroup targets = popup.findViewById(R.id.targets_container);
        targets.getChildAt(0).performClick();
        Intent link = shadowOf(popup).getNextStartedActivity();
        assertEquals("gherbo://events/atthegame", link.getDataString());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aPromoLinkShowsThePromo() {
        Activity details = AppRun.follow(launch("gherbo://promos?id=231"));
        assertTrue(details instanceof PromoDetailsActivity);
        assertTrue(AppRun.texts(details).containsAll(java.util.Arrays.asList("Two for one", "Tonight only",
                "Two drinks for the price of one.", "See offers")));
    }
}
