/*
 * Drives the stadium game-day lists: a category list built from an intent, the same list reached
 * through a deep link, the categories fragment's rows, and a merchant row's detail page. Each test
 * waits with AppRun.until for the asynchronous load before reading texts. The fan is signed in
 * before every test so the lists can be fetched for the event. itemsOf builds the launch intent,
 * and category taps a row and returns the texts of the screen it opens.
 */
package com.veltavo.android.stadium;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StadiumItemsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Builds the explicit intent with a category map and the event. The map goes in as a
     * Serializable extra because HashMap is Serializable. The event goes in as a Parcelable
     * fetched from the server by id.
     */
    private static Intent itemsOf(String category) throws Exception {
        // As the More menu's game-day item and the game-day categories build it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StadiumItemsActivity.class);
        HashMap<String, Object> map = new HashMap<>();
        // The same string fills both the title and the category key, so the screen's heading and
        // its query use one value.
        map.put("icon", R.drawable.icon_today_events);
        map.put("title", category);
        map.put("category", category);
        intent.putExtra("category", map);
        intent.putExtra("event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        return intent;
    }

    @Test
    public void gameDayListsTheGamesEvents() throws Exception {
        StadiumItemsActivity a = AppRun.start(itemsOf("gameday"));
        // Waits until the event list has loaded. Reading texts straight after start would see the
        // screen before its request returned.
        AppRun.until(() -> AppRun.texts(a).contains("Autograph session"));
        List<String> texts = AppRun.texts(a);
        assertTrue(texts.toString(), texts.contains("Autograph session"));
    }

    @Test
    public void theSponsoredPostsOffersLinkListsTheGameDayEvents() {
        // "See offers" on the seed's sponsored post opens gherbo://gamedayevents, which names no game.
        android.app.Activity shown = AppRun.follow(AppRun.start(AppRun.intentFor("gherbo://gamedayevents")));
        AppRun.until(() -> AppRun.texts(shown).contains("Autograph session"));
        assertTrue(AppRun.texts(shown).toString(), AppRun.texts(shown).contains("Autograph session"));
    }

    /** Taps the game-day category at the position and returns the texts of the list it opens. */
    private static List<String> category(FragmentActivity page, int position) {
        android.widget.ListView list = page.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        StadiumItemsActivity a = AppRun.next(page);
        // Waits for more than two texts so the merchant rows, not only the screen's fixed labels,
        // have appeared.
        AppRun.until(() -> AppRun.texts(a).size() > 2);
        return AppRun.texts(a);
    }

    @Test
    public void theConcessionsAndMerchandiseCategoriesListTheirMerchants() throws Exception {
        StadiumCategoriesFragment categories = new StadiumCategoriesFragment();
        Bundle args = new Bundle();
        args.putParcelable("event", MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        categories.setArguments(args);
        // The fragment gets the event through its arguments bundle, not an intent, because it is
        // hosted directly by AppRun.show.
        FragmentActivity page = AppRun.show(categories);

        List<String> concessions = category(page, 1);
        assertTrue(concessions.toString(), concessions.contains("Gate 3 Grill"));
        // Each category must hold only its own merchants; the negative checks catch a list that
        // ignored the category and returned everything.
        assertTrue(!concessions.contains("Team Store"));
        List<String> merchandise = category(page, 2);
        assertTrue(merchandise.toString(), merchandise.contains("Team Store"));
        assertTrue(!merchandise.contains("Gate 3 Grill"));
    }

    @Test
    public void aMerchantRowOpensItsPage() throws Exception {
        StadiumItemsActivity a = AppRun.start(itemsOf("concessions"));
        AppRun.until(() -> AppRun.texts(a).contains("Gate 3 Grill"));
        android.widget.ListView list = a.findViewById(android.R.id.list);
        // Clicks the first row; it is at child index 0 because the list has just loaded and is not
        // scrolled.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        StadiumMerchantActivity m = AppRun.next(a);
        List<String> texts = AppRun.texts(m);
        assertTrue(texts.toString(), texts.contains("Burgers and hot dogs."));
        // endsWith is used because the shown line starts with a label before the section numbers.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("101, 102")));
    }
}
