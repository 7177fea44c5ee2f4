/*
 * Acts as a short-lived bridge from a notification to a memory's details screen. onCreate shows a
 * transition layout and, only when target_type is "post_comment" in any letter case, starts
 * FetchMemoryTask with target_id. The task loads the Memory off the main thread, then on the main
 * thread either opens MemoryDetailsActivity with it or shows the fetch error in a toast, and
 * finishes this activity either way.
 */
package com.veltavo.android.notifications;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.veltavo.android.memory.MemoryDetailsActivity;
import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;

public class MemoryTransitionActivity extends Activity {

    private static final String TAG = MemoryTransitionActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_transition);

        Intent intent = getIntent();
        if (intent != null) {
            String target_type = intent.getStringExtra("target_type");
            // -1 is used when the extra is absent.
            long target_id = intent.getLongExtra("target_id", -1);
            if ("post_comment".equalsIgnoreCase(target_type)) {
                new FetchMemoryTask().execute(target_id);
            }
        }
    }

    private class FetchMemoryTask extends AsyncTask<Long, Void, Memory> {
        /**
         * Set in doInBackground and read in onPostExecute, carrying a failure from the worker
         * thread to the UI thread.
         */
        private MySeatApiException error;

        @Override
        protected Memory doInBackground(Long... memoryId) {
            Memory memory = null;
            try {
                // The second argument is true only when GameConfig.getPlatform returns exactly
                // "dark".
                memory = MySeatApiClient.getInstanceWithTask(MemoryTransitionActivity.this, this)
                        .getMemory(memoryId[0], GameConfig.getPlatform(MemoryTransitionActivity.this).equals("dark"));
            } catch (MySeatApiException e) {
                error = e;
                Log.e(TAG, "Error while fetching the memory id:" + String.valueOf(memoryId[0]), e);
            }
            return memory;
        }

        @Override
        protected void onPostExecute(Memory memory) {
            // A null memory with no recorded error shows nothing, and the activity still finishes.
            if (memory != null) {
                Intent intent = new Intent(MemoryTransitionActivity.this, MemoryDetailsActivity.class);
                // The cast selects the Parcelable overload of putExtra, so the details screen
                // receives the memory under this key.
                intent.putExtra("com.veltavo.android.MEMORY_EXTRA", (Parcelable) memory);
                intent.putExtra("show_game_details", true);
                startActivity(intent);
            } else if (error != null) {
                Toast.makeText(MemoryTransitionActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Runs on every outcome, so the transition screen leaves the back stack once the fetch
            // completes.
            MemoryTransitionActivity.this.finish();
        }
    }
}
