package com.veltavo.android.admin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

/**
 * Edits the label of a target link (the "action_label" extra), returned under the same key.
 */
public class SetTargetTextActivity extends AppCompatActivity {

    private EditText labelText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Analytics.tracker.trackScreen("Setting Carousel Target Label");
        setContentView(R.layout.activity_set_target_text);
        setTitle(R.string.target_label);
        ActionBarStyler.styleTitle(this);

        labelText = findViewById(R.id.target_text);
        labelText.setText(getIntent().getStringExtra("action_label"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.admin_events_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (menuItem.getItemId() == R.id.save) {
            String label = labelText.getText().toString().trim();
            if (label.equals("")) {
                Toast.makeText(this, R.string.please_select_label, Toast.LENGTH_SHORT).show();
            } else {
                Intent result = new Intent();
                result.putExtra("action_label", label);
                setResult(RESULT_OK, result);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
