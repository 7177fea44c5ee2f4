/*
 * As a signed-in fan, opens the marketplace list in the fragment wrapper, opens one ad's details
 * and adds the ad to the watch list. The result is read back both from the server, through the
 * inherited client, and from the details screen's texts.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.model.MarketplaceItem;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MarketplaceTest extends FanSession {
    @Test
    public void browseAnAdAndWatchIt() throws Exception {
        FragmentWrapperActivity list = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_type", "marketplace"));
        // All of the list's texts form the failure message, so a missing ad shows what was listed
        // instead.
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("Two tickets, section 101"));

        // The newest ad comes first; the user scrolls to the photo's row.
        RecyclerView rows = firstRecycler(list.getWindow().getDecorView());
        // Scrolling to position 1 brings the second ad into view. The last child laid out is then
        // clicked as that ad's row.
        rows.scrollToPosition(1);
        AppRun.settle();
        rows.getChildAt(rows.getChildCount() - 1).performClick();
        MarketplaceItemDetailsActivity details = AppRun.next(list);
        assertTrue(AppRun.texts(details).contains("Framed, signed by the whole team."));

        details.findViewById(R.id.btnWatch).performClick();
        AppRun.settle();
        // 191 is the id of the ad just opened and watched.
        assertTrue(client.getMarketplaceItem(191).isWatched());
        // The button's label must have changed to the remove-from-watchlist text.
        assertTrue(AppRun.texts(details).contains(details.getString(R.string.remove_from_watchlist)));
    }

    /**
     * Depth-first search of the view tree that returns the first RecyclerView met in child order,
     * or null if there is none.
     */
    private static RecyclerView firstRecycler(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = firstRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
