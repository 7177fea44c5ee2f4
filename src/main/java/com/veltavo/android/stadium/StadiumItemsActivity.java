package com.veltavo.android.stadium;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

import java.util.Map;

/**
 * Hosts StadiumItemsFragment for a stadium category ("category", "event", "user_game_status"
 * extras) or for a gamedayevents deep link, which the fragment reads as "deep_link_data".
 */
public class StadiumItemsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Map<String, Object> category = (Map<String, Object>) getIntent().getSerializableExtra("category");
        setTitle(category != null ? category.get("title").toString() : getString(R.string.game_day_events));
        ActionBarStyler.styleTitle(this);

        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            if (getIntent().getData() != null) {
                args.putString("deep_link_data", getIntent().getDataString());
            }
            Fragment fragment = new StadiumItemsFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
