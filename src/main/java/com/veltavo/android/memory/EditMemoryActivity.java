/*
 * Lets the user change a post's caption and save it through the API, then hands the saved post
 * back to the caller. onCreate reads the post from the launching intent and fills the editor with
 * its message. The save button starts a background SaveTask with the trimmed text. That task
 * writes the caption onto the held post and sends it; on success it sets RESULT_OK with the
 * returned post and closes. The saveTask field is set when a save starts and cleared when it ends,
 * so taps during a request do nothing.
 */
package com.veltavo.android.memory;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

/**
 * Edits the caption of one's post ("memory" extra). The saved post goes back under "memory".
 */
public class EditMemoryActivity extends AppCompatActivity {
    /**
     * The post received from the intent; SaveTask changes its message in place before sending it.
     */
    private Memory memory;
    private EditText captionEditor;
    private SaveTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_memory);
        ActionBarStyler.styleTitle(this);

        memory = getIntent().getParcelableExtra("memory");
        captionEditor = findViewById(R.id.memory_caption);
        captionEditor.setText(memory.getMessage());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            // Null means no save is running, so repeated taps while a request is in flight are
            // ignored.
            if (saveTask == null) {
                // Trimmed before sending, so a caption of "  hi " is saved as "hi".
                saveTask = new SaveTask(captionEditor.getText().toString().trim());
                saveTask.execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow acts like back and returns no result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class SaveTask extends AsyncTask<Void, Void, Memory> {
        private final String message;
        private MySeatApiException error;

        SaveTask(String message) {
            this.message = message;
        }

        @Override
        protected Memory doInBackground(Void... params) {
            // The screen's own parcelled copy; Memory's copy constructor drops the visibility.
            memory.setMessage(message);
            try {
                // The client sends its second argument as the post's visibility.
                return MySeatApiClient.getInstanceWithTask(EditMemoryActivity.this, this)
                        .updateMemory(memory, memory.getVisibility(), null);
            } catch (MySeatApiException e) {
                // Kept for onPostExecute, which runs on the UI thread and can show the dialog.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Memory result) {
            // Cleared first, so the user can tap save again after a failure.
            saveTask = null;
            if (result != null) {
                // The cast selects the Parcelable overload of putExtra.
                setResult(RESULT_OK, new Intent().putExtra("memory", (Parcelable) result));
                finish();
            } else if (error != null) {
                new AlertDialog.Builder(EditMemoryActivity.this).setTitle("Error").setMessage(error.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
