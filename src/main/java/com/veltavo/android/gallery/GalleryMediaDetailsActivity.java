/*
 * Shows one gallery picture with its caption and a comment list, and keeps the list and the
 * picture's comment count in step with loads, posts, edits and deletes. onCreate reads the
 * GalleryMedia from the intent, hands it the shared comments list, and starts CommentsLoadTask,
 * which replaces the list contents from the server. AddCommentTask posts new comments and reports
 * back through the ResultListener callbacks. Edits arrive through onActivityResult and comment
 * deletes through onCommentDeletedResult. Deleting the picture itself arrives through
 * onItemUpdated, which finishes the activity.
 */
package com.veltavo.android.gallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.commentmenu.TimelinePopupListener;
import com.veltavo.android.model.ApiModel;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.timeline.AddCommentTask;
import com.veltavo.android.timeline.CommentListAdapter;
import com.veltavo.android.timeline.ResultListener;
import com.veltavo.android.timeline.TimelineListener;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * One gallery picture ("gallery_media" extra) with its caption and comments.
 */
public class GalleryMediaDetailsActivity extends AppCompatActivity implements ResultListener, TimelineListener {
    private GalleryMedia galleryMedia;
    /**
     * The same list object is handed to galleryMedia and to the adapter, so it is only ever
     * changed in place and never reassigned.
     */
    private List<Comment> comments = new ArrayList<>();
    private CommentListAdapter commentListAdapter;
    /**
     * Kept so a second post cannot start while one is still running.
     */
    private AddCommentTask commentTask;
    private CommentsLoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_media_details);
        ActionBarStyler.styleTitle(this);

        // The extra is required: without it the next line throws.
        galleryMedia = getIntent().getParcelableExtra("gallery_media");
        galleryMedia.setComments(comments);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (galleryMedia.getPicture() != null) {
            // Passes the screen width as both sizes to getBestImage, then loads that image's URL
            // into the view.
            Picasso.get().load(galleryMedia.getPicture().getBestImage(metrics.widthPixels, metrics.widthPixels).getSourceURL())
                    .into((ImageView) findViewById(R.id.gallery_image));
        }
        ((TextView) findViewById(R.id.gallery_caption)).setText(galleryMedia.getCaption());

        // Holders of the "gallery" category may delete the picture.
        View popupMenuButton = findViewById(R.id.btn_popup_menu);
        popupMenuButton.setTag(galleryMedia);
        popupMenuButton.setOnClickListener(new TimelinePopupListener(this, this));

        RecyclerView commentList = findViewById(R.id.comment_list);
        commentList.setLayoutManager(new LinearLayoutManager(this));
        // The last argument is the click handler that posts the typed comment.
        commentListAdapter = new CommentListAdapter(getLayoutInflater(), comments, this, v -> postComment());
        commentList.setAdapter(commentListAdapter);

        loadTask = new CommentsLoadTask();
        loadTask.execute();
    }

    private void postComment() {
        if (!MySeatApiClient.getInstance(this).isLoggedIn()) {
            Toast.makeText(this, R.string.login_message, Toast.LENGTH_SHORT).show();
        } else if (commentListAdapter.trimCommentText().equals("")) {
            Toast.makeText(this, "You didn't write anything!", Toast.LENGTH_SHORT).show();
        } else if (commentTask == null || commentTask.getStatus() != AsyncTask.Status.RUNNING) {
            commentTask = new AddCommentTask(this, this, galleryMedia, commentListAdapter.trimCommentText());
            commentTask.execute();
        }
    }

    /**
     * 114 with a "deletedComment" extra: the comment menu deleted one of the comments.
     */
    public void onCommentDeletedResult(int resultCode, Intent data) {
        // Comments are matched by id, and the count drops only when a comment was actually
        // removed. If no comment has that id, nothing changes, but the list is still redrawn.
        if (resultCode == 114 && data != null && data.hasExtra("deletedComment")) {
            Comment deletedComment = data.getParcelableExtra("deletedComment");
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).getId() == deletedComment.getId()) {
                    comments.remove(i);
                    galleryMedia.setCommentCount(galleryMedia.getCommentCount() - 1);
                    break;
                }
            }
            commentListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result of 113 with a "comment" extra carries an edited comment. It replaces the
        // comment with the same id in place, so the comment keeps its position in the list.
        if (requestCode == 113 && data != null && data.getParcelableExtra("comment") != null) {
            Comment edited = data.getParcelableExtra("comment");
            for (int i = 0; i < comments.size(); i++) {
                if (comments.get(i).getId() == edited.getId()) {
                    comments.set(i, edited);
                    break;
                }
            }
            commentListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemLoaded(ApiModel item) { }

    @Override
    public void onItemUpdated(ApiModel item) {
        // The picture was deleted.
        PrefsStore.deleteTimelineModel(this, item);
        // Removes the picture from the stored timeline models before closing the screen.
        finish();
    }

    @Override
    public void onCommentAppended(ApiModel item) {
        // Empties the typed text after a successful post and redraws the list.
        commentListAdapter.setCommentText("");
        commentListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadingStarted() { }

    @Override
    public void onPostUpdated(ApiModel item) { }

    @Override
    public void onDataRefreshed() { }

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
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the list is not
        // touched and no dialog is shown on a destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    private class CommentsLoadTask extends AsyncTask<Void, Void, List<Comment>> {
        private MySeatApiException error;

        @Override
        protected List<Comment> doInBackground(Void... params) {
            try {
                // A MySeatApiException is kept in error and reported on the main thread in
                // onPostExecute.
                return MySeatApiClient.getInstanceWithTask(GalleryMediaDetailsActivity.this, this).getGalleryComments(galleryMedia);
            } catch (MySeatApiException e) {
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Comment> result) {
            // Cleared first so onDestroy does not cancel a task that has already finished.
            loadTask = null;
            if (result != null) {
                comments.clear();
                comments.addAll(result);
                // The count is reset to the loaded size. Example: 7 loaded comments set the count
                // to 7, whatever the model from the intent said.
                galleryMedia.setCommentCount(comments.size());
                commentListAdapter.notifyDataSetChanged();
            } else if (error != null) {
                new AlertDialog.Builder(GalleryMediaDetailsActivity.this).setTitle("Error").setMessage(error.getMessage())
                        .setPositiveButton("OK", null).show();
            }
        }
    }
}
