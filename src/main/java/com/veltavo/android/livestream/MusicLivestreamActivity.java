/*
 * Hosts MusicLiveStreamFragment full screen without an action bar, passing the launching intent's
 * extras to it as arguments. The fragment is added only on a fresh start; after recreation, the
 * fragment manager restores the existing one.
 */
package com.veltavo.android.livestream;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.veltavo.android.events.MusicLiveStreamFragment;

/**
 * Activity that hosts the MusicLiveStreamFragment.
 */

public class MusicLivestreamActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        if (savedInstanceState == null) {
            Fragment fragment = new MusicLiveStreamFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
