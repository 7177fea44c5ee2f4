/*
 * Hosts the membership info fragment in a full-screen layout with the action bar hidden and a
 * tinted exit button that finishes the activity. Activity results are passed on to the fragment.
 * Each resume asks PurchaseManager to restore purchases when an instance is available.
 */
package com.veltavo.android.exclusive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.billing.PurchaseManager;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.gherbo.R;

public class ExclusiveInfoActivity extends AppCompatActivity {

    private ExclusiveInfoFragment fragment;

    private void onExitClicked(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment's login dialogs start LoginSignupActivity through this activity, so the
        // result arrives here. It must be forwarded for the fragment to go on with contest entry.
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_exclusive_info);
        fragment = (ExclusiveInfoFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_exclusive_info);

        findViewById(R.id.btn_exit).setOnClickListener(view -> onExitClicked(view));

        DrawableTinter.tintImageView(this, (ImageView) findViewById(R.id.btn_exit),
                R.color.exclusive_activity_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PurchaseManager membershipManager = PurchaseManager.getInstance();
        // The null check skips the restore when no manager instance is available.
        if (membershipManager != null) {
            membershipManager.restorePurchases();
        }
    }

}
