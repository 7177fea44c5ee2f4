/*
 * Works out the event id, and whether to list only auctions, from the extras or a deep link. It
 * sets the title to match and hands both values to a StoreFragment as arguments. A link takes
 * precedence over the extras for both values.
 */
package com.veltavo.android.promotions;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.StringUtils;
import com.veltavo.gherbo.R;

/**
 * The auctions and promotions of one event (extra "event_id", or the deep link's id), shown by
 * StoreFragment; without an event, the shop's own.
 */
public class PromotionsListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 is the event id used without an extra, and also when the link's id can't be parsed.
        long eventId = getIntent().getLongExtra("event_id", 0);
        // Type 2 lists only the auctions (the menu's auctions item, an auctions link).
        int filterType = getIntent().getIntExtra("filter_type", 0);
        Uri data = getIntent().getData();
        // Any link whose text contains "auctions" forces the auctions-only filter, whatever the
        // extra said.
        if (data != null && StringUtils.stripSchemeAndQuery(data.toString()).contains("auctions")) {
            filterType = 2;
        }
        if (data != null && data.getQueryParameter("id") != null) {
            try {
                eventId = Long.parseLong(data.getQueryParameter("id"));
            } catch (NumberFormatException e) {
                eventId = 0;
            }
        }
        // The title follows the filter: auctions-only shows the auctions title, and any other
        // value shows the store title.
        setTitle(filterType == 2 ? R.string.auctions : R.string.main_menu_store);
        ActionBarStyler.styleTitle(this);

        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            StoreFragment fragment = new StoreFragment();
            Bundle args = new Bundle();
            args.putLong("event_id", eventId);
            args.putInt("filter_type", filterType);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
