package com.veltavo.android.comment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.model.Comment;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

/**
 * Edits the text of one's comment ("comment" extra). The saved comment goes back under "comment"
 * to the screen that asked with request code 113.
 */
public class EditCommentActivity extends AppCompatActivity {
    private Comment comment;
    private EditText commentEditor;
    private SaveTask saveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_comment);
        ActionBarStyler.styleTitle(this);

        comment = getIntent().getParcelableExtra("comment");
        commentEditor = findViewById(R.id.comment_editor);
        commentEditor.setText(comment.getMessage());
        findViewById(R.id.btn_save).setOnClickListener(v -> {
            String message = commentEditor.getText().toString().trim();
            if (message.equals("")) {
                Toast.makeText(this, "You didn't write anything!", Toast.LENGTH_SHORT).show();
            } else if (saveTask == null) {
                saveTask = new SaveTask(message);
                saveTask.execute();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (saveTask != null) {
            saveTask.cancel(false);
        }
        super.onDestroy();
    }

    private class SaveTask extends AsyncTask<Void, Void, Comment> {
        private final String message;
        private MySeatApiException error;

        SaveTask(String message) {
            this.message = message;
        }

        @Override
        protected Comment doInBackground(Void... params) {
            Comment edited = new Comment(comment);
            edited.setMessage(message);
            try {
                return MySeatApiClient.getInstanceWithTask(EditCommentActivity.this, this).updateComment(edited);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Comment result) {
            saveTask = null;
            if (result != null) {
                setResult(RESULT_OK, new Intent().putExtra("comment", (Parcelable) result));
                finish();
            } else if (error != null) {
                new AlertDialog.Builder(EditCommentActivity.this).setTitle("Error").setMessage(error.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
