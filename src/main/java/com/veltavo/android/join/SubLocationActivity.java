/*
 * Sets up the screen that hosts SubLocationFragment, which does the venue picking, and makes the
 * action bar's home button act like back.
 */
package com.veltavo.android.join;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

/**
 * Hosts SubLocationFragment, which reads the "event" extra from this activity's intent, saves the
 * picked venue and finishes it.
 */
public class SubLocationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are held in portrait, and only devices with the isTablet resource set may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActionBarStyler.styleTitle(this);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SubLocationFragment()).commit();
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
