package com.veltavo.android.media;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.veltavo.android.SlidingMenuHostActivity;
import com.veltavo.gherbo.R;

/**
 * Hosts the video list for the "videos" menu item and deep link.
 */
public class VideoListActivity extends SlidingMenuHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // After recreation the fragment manager restores the list itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DarkVideoListFragment()).commit();
        }
    }
}
