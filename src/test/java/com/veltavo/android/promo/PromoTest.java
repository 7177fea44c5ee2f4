/*
 * Tests the promo popup and promo deep links. launch is shared with other test classes. It builds
 * the link intent, starts MainActivity with it, advances the main looper past the splash delay and
 * settles, so the link's screen has already been started when it returns. The popup test builds
 * the popup's intent itself from the client's current promo. The link test follows launch's result
 * with AppRun.follow.
 */
package com.veltavo.android.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PromoTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Starts MainActivity with the link as IntentForwardingActivity hands it on (the host has no app
     * task, so the forwarder itself does nothing here); after the 1.5 s splash it handles the link.
     */
    public static Activity launch(String link) {
        // A null link leaves intentFor's intent as it is, with no target class or extra set below.
        Intent intent = AppRun.intentFor(link);
        // Pins the intent to MainActivity with use_tab_wrapper set to false, the form in which the
        // forwarder passes links on.
        if (link != null) intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("use_tab_wrapper", false);
        Activity main = AppRun.start(intent);
        // Robolectric's paused main looper does not run delayed work by itself. Advancing its
        // clock by 1500 ms releases the splash's delayed step.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        AppRun.settle();
        return main;
    }

    @Test
    public void thePromoPopupShowsTheCurrentPromoAndItsButtonFollowsItsLink() throws Exception {
        // As MainActivity.showPromoPopup opens it (its fetch runs on dark-theme builds only).
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PromoPopupWindow.class);
        // The popup reads its promo from the promo_popup extra, so the client's promo is cast to
        // Parcelable to travel in the intent.
        intent.putExtra("promo_popup", (android.os.Parcelable) com.veltavo.android.proxy.MySeatApiClient
                .getInstance(RuntimeEnvironment.getApplication()).getPromoPopup());
        PromoPopupWindow popup = AppRun.start(intent);
        assertTrue(AppRun.texts(popup).containsAll(java.util.Arrays.asList("Welcome back!", "Check in at the game for a prize.")));

        ViewGroup targets = popup.findViewById(R.id.targets_container);
        // The first target is the promo's button. Clicking it must both start an activity for its
        // link and close the popup.
        targets.getChildAt(0).performClick();
        Intent link = shadowOf(popup).getNextStartedActivity();
        // The started intent carries the promo's link as its data string.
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
