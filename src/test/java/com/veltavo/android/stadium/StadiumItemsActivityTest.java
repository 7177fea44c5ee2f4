package com.veltavo.android.stadium;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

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

    private static Intent itemsOf(String category) throws Exception {
        // As the More menu's game-day item and the game-day categories build it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StadiumItemsActivity.class);
        HashMap<String, Object> map = new HashMap<>();
        map.put("icon", R.drawable.icon_today_events);
        map.put("title", category);
        map.put("category", category);
        intent.putExtra("category", map);
        intent.putExtra("event", (Parcelable) MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).fetchEvent(41));
        return intent;
    }

    /** Settles until the screen shows what the server sent (background loads outlast one settle). */
    private static void until(java.util.function.BooleanSupplier shown) {
        for (int i = 0; i < 20 && !shown.getAsBoolean(); i++) AppRun.settle();
    }

    @Test
    public void gameDayListsTheGamesEvents() throws Exception {
        StadiumItemsActivity a = AppRun.start(itemsOf("gameday"));
        until(() -> AppRun.texts(a).contains("Autograph session"));
        List<String> texts = AppRun.texts(a);
        assertTrue(texts.toString(), texts.contains("Autograph session"));
    }

    @Test
    public void aMerchantCategoryListsOnlyItsMerchants() throws Exception {
        StadiumItemsActivity a = AppRun.start(itemsOf("food"));
        until(() -> AppRun.texts(a).contains("Gate 3 Grill"));
        assertTrue(AppRun.texts(a).toString(), AppRun.texts(a).contains("Gate 3 Grill"));
        assertTrue(!AppRun.texts(a).contains("Team Store"));
    }

    @Test
    public void aMerchantRowOpensItsPage() throws Exception {
        StadiumItemsActivity a = AppRun.start(itemsOf("food"));
        until(() -> AppRun.texts(a).contains("Gate 3 Grill"));
        android.widget.ListView list = a.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        StadiumMerchantActivity m = AppRun.next(a);
        List<String> texts = AppRun.texts(m);
        assertTrue(texts.toString(), texts.contains("Burgers and hot dogs."));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("101, 102")));
    }
}
