/*
 * Hosts the shop screen. Phones are locked to portrait, and on first creation a
 * ShopCollectionFragment is added that receives the launching intent's extras as its arguments.
 */
package com.veltavo.android.shop;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.gherbo.R;

public class ShopActivity extends SlidingMenuHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Skipped when the activity is recreated, because the fragment manager restores the
        // fragment added earlier, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            Fragment fragment = new ShopCollectionFragment();

            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
