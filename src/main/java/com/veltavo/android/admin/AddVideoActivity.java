/*
 * Screen for adding a new video or editing an existing one, and for managing the video categories
 * it can be tagged with. onCreate picks a mode from the intent. With no "video" parcel it creates
 * an empty Video and offers four sources: file, URL, YouTube id or camera. Otherwise it shows an
 * error or processing notice, or plays the existing video and lets the user change its thumbnail.
 * Each source either sets userVideo or the video's YouTube id and re-enables the save menu item,
 * whose handler validates the form, joins the selected category ids and creates or updates the
 * video in the background. Categories are loaded, created, renamed, reordered and deleted through
 * AsyncTasks whose onPostExecute updates the shared categories and selectedCategories lists and
 * the adapter on the main thread.
 */
package com.veltavo.android.admin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.model.Category;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.UploadToken;
import com.veltavo.android.model.UserVideo;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.S3Uploader;
import com.veltavo.android.proxy.UploadTokenCache;
import com.veltavo.android.ui.CallbackVideoView;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ImageUploader;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.RandomStrings;
import com.veltavo.android.util.ScreenMetrics;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.video.ItemMoveCallback;
import com.veltavo.android.video.ItemMoveListener;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddVideoActivity extends AppCompatActivity implements YouTubePlayer.OnInitializedListener {
    private static final String TAG = AddVideoActivity.class.getSimpleName();
    /**
     * Intent extra key for the Video parcel; assigned "video" in onCreate before it is first read.
     */
    String videoExtraKey;

    /**
     * Never null once onCreate has run: taken from the intent in edit mode, or a fresh Video with
     * id 0 for a new one. The save handler copies the form fields into it.
     */
    private Video video;
    /**
     * Server record of a freshly uploaded file, set by the uploader's onSuccess or by
     * UrlVideoUploadTask. It stays null in edit mode unless a new upload happens, and a non-null
     * value satisfies the save check's video-source rule.
     */
    private UserVideo userVideo;

    /**
     * Captured in onPrepareOptionsMenu. Upload paths disable it while work is in flight and enable
     * it once a video source is ready.
     */
    private MenuItem saveMenuItem;
    private EditText titleEditText;

    private Button chooseVideoButton;
    private TextView uploadStatusTextView;
    private ImageUploader videoUploader;

    /**
     * Holds Category objects taken from categories, so contains and remove depend on Category
     * equality. It is rebuilt from the video's stored names on each load and written out as ids on
     * save.
     */
    private ArrayList<Category> selectedCategories = new ArrayList<>();
    /**
     * Shared with CategoryAdapter: loadCategories replaces it and hands the new list to a new
     * adapter, and item moves reorder it in place.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private CategoryAdapter categoriesAdapter;
    private RecyclerView categoriesListView;
    private TextView editCategoryTextView;
    /**
     * Read by CategoryAdapter on each bind and click to choose between selecting rows and editing
     * them.
     */
    private boolean isEditingCategories;
    private ItemTouchHelper.Callback categoryTouchCallback;
    /**
     * Kept so toggleCategoryEditMode can detach the previous helper before attaching a new one.
     */
    private ItemTouchHelper categoryItemTouchHelper;

    private SwitchButton membersOnlyToggle, publishedToggle;

    /**
     * Optional rows, shown or hidden in onCreate by mode and by the is_cfl flag. The visibility of
     * descriptionRow also decides whether the save check requires a description.
     */
    private ViewGroup changeThumbnailRow, setPublishedRow, descriptionRow, membersOnlyLayout, newVideoContainer;
    private View changeThumbnailSeparator, setPublishedSeparator, descriptionSeparator, membersOnlySeparator;
    private EditText descriptionEditText;

    /**
     * Rotation extra from the intent, passed to createUserVideo by UrlVideoUploadTask. It stays
     * null unless the activity was started with both upload_url and rotation.
     */
    private String rotation;

    //Thumbnail upload stuff
    private AlertDialog thumbnailDialog;
    /**
     * Running tasks are kept so onStop and onDestroy can cancel them. ThumbnailUploadTask clears
     * its own field when it finishes.
     */
    private ThumbnailUploadTask thumbnailUploadTask;
    /**
     * thumbnailFilename and thumbnailPicture hold the chosen thumbnail in two forms. A result
     * carrying a filename sets the filename and clears the picture, an uploaded image does the
     * reverse, and both are passed to updateVideo.
     */
    private String thumbnailFilename;
    private Picture thumbnailPicture;

    private UrlVideoUploadTask urlUploadTask;

    private CallbackVideoView videoPlayer;
    private MediaController mediaController;
    /**
     * Last bitmap delivered to thumbnailTarget. onSeek reuses it to show the thumbnail while the
     * player is parked at the start.
     */
    private Bitmap thumbnailBitmap;
    /**
     * Held in a field because Picasso keeps Target instances only by weak reference, so a local
     * one could be collected before the bitmap arrives. It is created only in the playable,
     * non-YouTube branch of onCreate.
     */
    private Target thumbnailTarget;

    /**
     * Runs once the HLS stream is prepared: shows the playback controls and paints the player's
     * parent black behind the video.
     */
    private void onVideoPrepared(MediaPlayer mp) {
        mediaController.show();
        ((View) videoPlayer.getParent()).setBackground(getDrawable(R.color.black));
    }

    /**
     * Adds a category from the new-category dialog. A title equal to an existing category name
     * (exact, case-sensitive match) returns without a server call. Otherwise the category is
     * created on the server in the background and appended to the shared categories list, which
     * the adapter already displays.
     */
    private void saveNewCategory(final EditText editText, DialogInterface dialog, int which) {
        final String title = editText.getText().toString();
        for(int i = 0; i < categories.size(); i++) {
            if(title.equals(categories.get(i).getName())){
                return;
            }
        }
        new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... params) {
                Long version = GameConfig.getVersionCode(getApplicationContext());
                MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);

                try {
                    Category category = apiClient.createVideoCategory(title, version);
                    categories.add(category);

                } catch (MySeatApiException e) {
                    e.printStackTrace();

                }
                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException result) {
                if (result != null) {
                    showError(result);

                }else {
                    // After the add, the video's stored comma-separated names are matched against
                    // the list again. The contains check keeps an already-selected category from
                    // being added twice, and the inner break takes only the first category with a
                    // given name.
                    if(video != null && video.getCategories() != null) {
                        String[] videoCategories = video.getCategories().split(",");
                        for(String videoCategory : videoCategories) {
                            for(Category category : categories) {
                                if(videoCategory.equals(category.getName()) && !selectedCategories.contains(category)) {
                                    selectedCategories.add(category);
                                    break;
                                }
                            }
                        }
                    }
                    // One full rebind so the new row appears and the checkmarks reflect the
                    // selection.
                    categoriesAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Builds the new-category dialog with a centered custom title. Save hands the field to
     * saveNewCategory, and Cancel only dismisses.
     */
    private void showNewCategoryDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText titleEditText = new EditText(this);
        titleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setMessage("Enter the title");
        builder.setView(titleEditText);
        builder.setPositiveButton("Save", (dialog, which) -> saveNewCategory(titleEditText, dialog, which));
        builder.setNeutralButton("Cancel", (dialog, which) -> {});
        TextView title = new TextView(this);
        title.setText(getString(R.string.new_category));
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        title.setTextColor(ContextCompat.getColor(this, R.color.theme_primary));
        title.setTextSize(20);
        AlertDialog alertDialog = builder.show();
        // The dialog's message view exists only after show(), so centering it has to come after
        // the dialog is displayed.
        TextView messageView = alertDialog.findViewById(android.R.id.message);
        messageView.setGravity(Gravity.CENTER);
    }

    /**
     * Called by the uploader when the upload starts: hides the chooser, shows status and
     * defaults the video to published. Save stays off until onSuccess enables it.
     */
    private void showUploadStarted(){
        publishedToggle.setChecked(true);
        saveMenuItem.setEnabled(false);
        chooseVideoButton.setVisibility(View.GONE);
        uploadStatusTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Logs the message and shows it in a non-cancelable dialog that only the OK button closes;
     * used for upload failures.
     */
    private void showMessage(String message){
        Log.d(TAG, message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", (dialog, which) -> {
            dialog.cancel();
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only created for a new video. Save is re-enabled and userVideo captured in onSuccess, which
     * is what lets the save check pass for uploaded files.
     */
    private void initVideoUploader() {
        // The second argument runs when an upload begins. The progress listener only updates the
        // status line or shows a message, so after a failed transfer the save item stays disabled
        // until another upload succeeds.
        videoUploader = new ImageUploader(this, "team_video", () -> showUploadStarted(), new ImageUploader.UploadProgressListener() {
            @Override
            public void onSaving() {
                uploadStatusTextView.setText(getString(R.string.processing));
            }

            @Override
            public void onTransferFailed() {
                showMessage("Error uploading video, please try again");
            }

            @Override
            public void onError(MySeatApiException exception) {
                if(exception != null){
                    showMessage(exception.getMessage());
                }else{
                    showMessage("Unable to save video. Please try again");
                }
            }

            @Override
            public void onProgress(int progress) {
                // progress is the percentage reported by the uploader, formatted into the
                // uploading_percent string.
                uploadStatusTextView.setText(getString(R.string.uploading_percent, progress));
            }
        }, new ImageUploader.CompletionCallbacks() {
            @Override
            public void onSuccess() {
                uploadStatusTextView.setText(getString(R.string.upload_complete));
                saveMenuItem.setEnabled(true);
                userVideo = videoUploader.getUserVideo();
            }

            @Override
            public void onError(MySeatApiException exception) {
                if(exception != null){
                    showMessage(exception.getMessage());
                }else{
                    showMessage("Unable to save video. Please try again");
                }

            }
        });

    }

    /**
     * Opens the image picker, styled with the theme's primary color, status bar color and primary
     * text color. An attribute missing from the theme reads as 0. The TypedArray is recycled in
     * finally so it is released even if building the picker throws.
     */
    private void launchImagePicker(){
        int[] attrs = new int[]{R.attr.colorPrimary, android.R.attr.statusBarColor, android.R.attr.textColorPrimary};
        TypedArray typedArray = obtainStyledAttributes(attrs);

        try {
            @ColorInt int colorPrimary = typedArray.getColor(0, 0);
            @ColorInt int colorPrimaryDark = typedArray.getColor(1, 0);
            @ColorInt int textColorPrimary = typedArray.getColor(2, 0);
            com.sangcomz.fishbun.a.e(this)
                    .d(new com.sangcomz.fishbun.d.a.b.a())
                    .h(false)
                    .i(1)
                    .e(true)
                    .l(getString(R.string.thumbnail_limit))
                    .b(colorPrimary, colorPrimaryDark, false)
                    .c(textColorPrimary)
                    .g(DrawableTinter.tint(ContextCompat.getDrawable(this, R.drawable.ic_camera_fishbun), textColorPrimary))
                    .f(DrawableTinter.tint(ContextCompat.getDrawable(this, R.drawable.ic_album), textColorPrimary))
                    .d(DrawableTinter.tint(ContextCompat.getDrawable(this, R.drawable.ic_album), textColorPrimary))
                    .k();

        } finally {
            typedArray.recycle();
        }
    }

    /**
     * Fetches all video categories in the background. On success it replaces the list's adapter,
     * layout manager and animator, then rebuilds selectedCategories. Because the adapter is
     * recreated on every call, this is also how deleteCategory refreshes the list after a delete.
     */
    private void loadCategories() {
        new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... params) {
                try {
                    Long version = GameConfig.getVersionCode(AddVideoActivity.this);
                    MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                    // Replaces the shared list object instead of filling it; the adapter built in
                    // onPostExecute receives this new object.
                    categories = apiClient.getVideoCategories(version);

                } catch (MySeatApiException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException result) {
                if (result != null) {
                    showError(result);

                } else {
                    categoriesAdapter = new CategoryAdapter(categories);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(AddVideoActivity.this);
                    categoriesListView.setLayoutManager(layoutManager);
                    categoriesListView.setItemAnimator(new DefaultItemAnimator());
                    categoriesListView.setAdapter(categoriesAdapter);
                    // The same name matching as in saveNewCategory. The selection is cleared
                    // first, so after a reload only Category objects from the new list are
                    // selected.
                    selectedCategories.clear();
                    // Since the selection is rebuilt only from video.getCategories, categories
                    // toggled since the screen opened but not yet saved are dropped on each
                    // reload.
                    if(video != null && video.getCategories() != null) {
                        String[] videoCategories = video.getCategories().split(",");
                        for(String videoCategory : videoCategories) {
                            for(Category category : categories) {
                                if(videoCategory.equals(category.getName())) {
                                    selectedCategories.add(category);
                                    break;
                                }
                            }
                        }
                    }

                    categoriesAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Checks the URL in three steps and stops at the first failure. An empty or null string and a
     * failed URLUtil.isValidUrl check both get the http/https message; a failed Patterns.WEB_URL
     * match gets the general message. A string without a scheme, such as "clip.mp4", fails the
     * second step. Any failure shows a dialog before returning false, so callers only need the
     * boolean.
     */
    private boolean validateUrl(String url) {
        boolean valid = true;
        String errorMsg = "";
        if(url == null || url.equals("")) {
            valid = false;
            errorMsg = getString(R.string.invalid_url_http_https);

        }else if(!URLUtil.isValidUrl(url)) {
            valid = false;
            errorMsg = getString(R.string.invalid_url_http_https);

        }else if(!Patterns.WEB_URL.matcher(url).matches()) {
            valid = false;
            errorMsg = getString(R.string.invalid_url_general);
        }
        if(!valid) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(errorMsg).setCancelable(false).setPositiveButton("OK", (dialog, which) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        }
        return valid;
    }

    /**
     * A valid URL starts a server-side import: the status shows processing, and save stays
     * disabled until UrlVideoUploadTask reports success. An invalid URL leaves everything
     * unchanged after validateUrl's dialog.
     */
    private void onUrlEntered(EditText urlEntered, DialogInterface dialog, int which) {
        String url = urlEntered.getText().toString();
        if (validateUrl(url)) {
            uploadStatusTextView.setText(getString(R.string.processing));
            saveMenuItem.setEnabled(false);
            urlUploadTask = new UrlVideoUploadTask();
            urlUploadTask.execute(urlEntered.getText().toString());
        }
    }

    /**
     * Stores the entered text as the video's YouTube id without validation and enables save at
     * once, since nothing has to upload. This id is what lets the save check pass for a new video.
     */
    private void onYouTubeIdEntered(EditText videoId, DialogInterface dialog, int which) {
        saveMenuItem.setEnabled(true);
        chooseVideoButton.setVisibility(View.GONE);
        uploadStatusTextView.setVisibility(View.VISIBLE);
        video.setYouTubeId(videoId.getText().toString());
        uploadStatusTextView.setText(getString(R.string.youtube_video_selected));
    }

    /**
     * Flips category edit mode, reading the current mode from the label text: when it reads
     * "Edit", the list enters editing. A new ItemMoveCallback is built with a flag matching the
     * new mode.
     */
    private void toggleCategoryEditMode(View view) {
        if(editCategoryTextView.getText().toString().equals("Edit")){
            editCategoryTextView.setText(getString(R.string.done));
            isEditingCategories = true;
            categoryTouchCallback = new ItemMoveCallback(categoriesAdapter, true);
        }else {
            editCategoryTextView.setText(getString(R.string.edit));
            isEditingCategories = false;
            categoryTouchCallback = new ItemMoveCallback(categoriesAdapter, false);
        }
        // The previous helper is detached first, so only one ItemTouchHelper is attached to the
        // list at a time.
        if (categoryItemTouchHelper != null) {
            categoryItemTouchHelper.attachToRecyclerView(null);
        }
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(categoryTouchCallback);
        itemTouchHelper.attachToRecyclerView(categoriesListView);
        categoryItemTouchHelper = itemTouchHelper;
        // The full rebind switches every row between checkmarks and edit/delete icons.
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * which is the index into the items array built in onCreate: 0 browse files, 1 from URL, 2
     * YouTube, 3 take new. Files and camera go through the uploader, which handles its own
     * permissions. The URL and YouTube cases each build a single-line text-entry dialog.
     */
    private void onVideoSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                videoUploader.checkStoragePermissionAndPickVideo();
                break;
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.enter_url));
                builder.setMessage(getString(R.string.please_enter_video_url));
                final EditText urlEditText = new EditText(this);
                urlEditText.setSingleLine();
                // Wrapping the field in a FrameLayout gives it layout params, so it can have left
                // and right margins inside the dialog.
                FrameLayout container = new FrameLayout(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                int margin = (int) ScreenMetrics.dipToPixels(this, getResources().getDimension(R.dimen.twitter_reply_margin));
                params.setMargins(margin, 0, margin, 0);
                urlEditText.setLayoutParams(params);
                container.addView(urlEditText);
                builder.setView(container);
                builder.setPositiveButton(R.string.ok, (dialog1, which1) -> onUrlEntered(urlEditText, dialog1, which1));
                // A null listener just dismisses the dialog.
                builder.setNegativeButton(R.string.cancel, null);
                builder.show();
                break;
            case 2:
                AlertDialog.Builder youTubeBuilder = new AlertDialog.Builder(this);
                youTubeBuilder.setTitle(getString(R.string.enter_youtube_id_url));
                youTubeBuilder.setMessage(getString(R.string.please_enter_id_url_youtube));
                final EditText youTubeVideoIdEditText = new EditText(this);
                youTubeVideoIdEditText.setSingleLine();
                FrameLayout youTubeVideoContainer = new FrameLayout(this);
                FrameLayout.LayoutParams youTubeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                int youTubeVideoMargin = (int) ScreenMetrics.dipToPixels(this, getResources().getDimension(R.dimen.twitter_reply_margin));
                youTubeParams.setMargins(youTubeVideoMargin, 0, youTubeVideoMargin, 0);
                youTubeVideoIdEditText.setLayoutParams(youTubeParams);
                youTubeVideoContainer.addView(youTubeVideoIdEditText);
                youTubeBuilder.setView(youTubeVideoContainer);
                youTubeBuilder.setPositiveButton(R.string.ok, (dialog1, which1) -> onYouTubeIdEntered(youTubeVideoIdEditText, dialog1, which1));
                youTubeBuilder.setNegativeButton(R.string.cancel, null);
                youTubeBuilder.show();
                break;
            case 3:
                videoUploader.checkCameraPermissionAndCapture();
                break;
        }
    }

    /**
     * items comes from onCreate, and its order has to match the cases in onVideoSourceSelected.
     */
    private void showVideoSourceDialog(String[] items, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_video));
        builder.setItems(items, (dialog, which) -> onVideoSourceSelected(dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Case 0 opens VideoThumbnailActivity with the video as a parcel, and its result returns
     * through onActivityResult. Case 1 uses the gallery picker. Before picking, camera permission
     * is requested with request code 2 and the marker string for_thumbnail appended to the
     * permission list, so onRequestPermissionsResult can tell this request apart from the
     * uploader's.
     */
    private void onThumbnailSourceSelected(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                Intent intent = new Intent(this, VideoThumbnailActivity.class);
                intent.putExtra("video", (Parcelable) video);
                startActivityForResult(intent, 0);
                break;
            case 1:
                final String FOR_THUMBNAIL = "for_thumbnail";
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, FOR_THUMBNAIL}, 2);

                } else {
                    launchImagePicker();
                }
                break;
        }
    }

    /**
     * Kept in thumbnailDialog. The two items map to cases 0 and 1 in onThumbnailSourceSelected.
     */
    private void showThumbnailSourceDialog(View view) {
        thumbnailDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.thumbnail_dialog_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setItems(new String[]{getString(R.string.thumbnail_dialog_captures), getString(R.string.thumbnail_dialog_gallery)},
                        (dialog, which) -> onThumbnailSourceSelected(dialog, which))
                .create();
        thumbnailDialog.show();
    }

    /**
     * Only a fresh initialization is given the video's YouTube id; when restored is true the call
     * is skipped.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean restored) {
        if (!restored) {
            youTubePlayer.b(video.getYouTubeId());
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    /**
     * Shows an exception's message in a non-cancelable OK dialog; used by the category and save
     * tasks on failure.
     */
    public void showError(Exception res) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getMessage()).setCancelable(false).setPositiveButton("OK", (dialog, which) ->
                dialog.cancel());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each result goes to the uploader first when one exists (new videos only), then is checked
     * for a thumbnail. Request code 27 with RESULT_OK is read as a Uri list under intent_path, and
     * only the first entry is uploaded by ThumbnailUploadTask; an empty list does nothing. Any
     * other result carrying both thumbnail_filename and thumbnail_url is matched by those extras,
     * not by its request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (videoUploader != null) {
            videoUploader.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 27 && resultCode == RESULT_OK) {
            List<Uri> path = data.getParcelableArrayListExtra("intent_path");
            if (path.size() > 0) {
                thumbnailUploadTask = new ThumbnailUploadTask(path.get(0));
                thumbnailUploadTask.execute();
            }

        } else if (data != null && data.hasExtra("thumbnail_filename") && data.hasExtra("thumbnail_url")) {
            thumbnailFilename = data.getStringExtra("thumbnail_filename");
            // Clearing the uploaded picture leaves only one thumbnail form pending for
            // updateVideo.
            thumbnailPicture = null;
            String thumbnailUrl = data.getStringExtra("thumbnail_url");
            Picasso.get().load(thumbnailUrl).into(thumbnailTarget);
        }
    }

    /**
     * Deletes the category on the server. On success, loadCategories rebuilds the list, adapter
     * and selection from scratch, so a deleted category that was selected drops out of
     * selectedCategories.
     */
    public void deleteCategory(Category category) {
        new AsyncTask<Void, Void, MySeatApiException>() {
            @Override
            protected MySeatApiException doInBackground(Void... params) {
                try {
                    MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                    apiClient.deleteVideoCategory(category);

                } catch (MySeatApiException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(MySeatApiException result) {
                if (result != null) {
                    showError(result);

                }else {
                    loadCategories();
                }
            }
        }.execute();
    }

    /**
     * Sets up the screen in this order: lock orientation on phones, bind views, and choose edit or
     * add from the intent's video parcel. Next it hides either the members-only row or the
     * description row according to is_cfl. Then it configures one of four states: new video,
     * errored upload, still processing, or playable. Categories load last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_add_video);
        videoExtraKey = "video";

        //Assign the views
        chooseVideoButton = findViewById(R.id.btn_choose_video);
        uploadStatusTextView = findViewById(R.id.upload_status);
        titleEditText = findViewById(R.id.video_title_et);
        editCategoryTextView = findViewById(R.id.edit_category_tv);
        RelativeLayout createNewCategoryLayout = findViewById(R.id.create_new_category_layout);
        membersOnlyToggle = findViewById(R.id.members_only_toggle);
        publishedToggle = findViewById(R.id.is_published_toggle);
        changeThumbnailRow = findViewById(R.id.row_change_thumbnail);
        changeThumbnailSeparator = findViewById(R.id.separator_change_thumbnail);
        newVideoContainer = findViewById(R.id.new_video_container);
        videoPlayer = findViewById(R.id.edit_video_player);
        setPublishedRow = findViewById(R.id.row_set_published);
        setPublishedSeparator = findViewById(R.id.separator_set_published);
        descriptionRow = findViewById(R.id.row_description);
        descriptionSeparator = findViewById(R.id.separator_description);
        descriptionEditText = findViewById(R.id.txt_description);
        membersOnlyLayout = findViewById(R.id.members_only_layout);
        membersOnlySeparator = findViewById(R.id.separator_members_only);

        // A video parcel means edit mode and pre-fills title and description. Without it, video
        // stays null until the new-video branch below.
        if (getIntent().getParcelableExtra(videoExtraKey) != null) {
            video = getIntent().getParcelableExtra(videoExtraKey);
            setTitle(getString(R.string.edit_video));
            titleEditText.setText(video.getTitle());
            descriptionEditText.setText(video.getDescription());
        } else {
            setTitle(getString(R.string.add_video));
        }

        ActionBarStyler.styleTitle(this);

        // Futura!
        TextView activityTitle = findViewById(R.id.activity_title);
        if (activityTitle != null) {
            // The bundled font is applied only when the layout has an activity_title view and the
            // version code is exactly 605.
            if (GameConfig.getVersionCode(this) == 605) {
                activityTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/futurabt-bold-opentype.otf"));
            }
        }

        //Determine if we need to show the description
        if (getResources().getBoolean(R.bool.is_cfl)) {
            // With is_cfl the description row is shown, and required on save, while members-only
            // is hidden; without it the reverse holds.
            membersOnlyLayout.setVisibility(View.GONE);
            membersOnlySeparator.setVisibility(View.GONE);

        }else {
            descriptionRow.setVisibility(View.GONE);
            descriptionSeparator.setVisibility(View.GONE);
        }

        // New video. Only this branch creates videoUploader, so the uploader-backed paths (file,
        // camera, forwarded results and permissions) exist only when adding.
        if (video == null) {
            video = new Video();
            initVideoUploader();
            // An upload_url extra starts the server import immediately and skips the source
            // chooser. rotation is read first because the task passes it along.
            if (getIntent().hasExtra("upload_url")) {
                uploadStatusTextView.setText(getString(R.string.processing));
                urlUploadTask = new UrlVideoUploadTask();
                if (getIntent().hasExtra("rotation")) {
                    rotation = getIntent().getStringExtra("rotation");
                }
                urlUploadTask.execute(getIntent().getStringExtra("upload_url"));

            } else {
                // The index of each label is the which value that onVideoSourceSelected handles,
                // so the order matters.
                final String[] items = new String[]{
                        getString(R.string.browse_files),
                        getString(R.string.from_url),
                        getString(R.string.youtube_video),
                        getString(R.string.take_new)
                };
                chooseVideoButton.setOnClickListener(parentView -> showVideoSourceDialog(items, parentView));
            }
        } else if (video.getUserVideo() != null && video.getUserVideo().isErrored()) {
            newVideoContainer.setVisibility(View.GONE);
            membersOnlyToggle.setChecked(video.isMembersOnly());
            findViewById(R.id.error_container).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lbl_error_message)).setText(video.getUserVideo().getProcessingError());

        } else if (video.isProcessing()) {
            newVideoContainer.setVisibility(View.GONE);
            membersOnlyToggle.setChecked(video.isMembersOnly());
            findViewById(R.id.lbl_processing).setVisibility(View.VISIBLE);

        } else {
            // Playable. A non-empty YouTube id shows the YouTube fragment; otherwise the HLS URL
            // plays in the local player, and thumbnail changing is enabled.
            if (video.getYouTubeId() != null && !video.getYouTubeId().equals("")) {
                findViewById(R.id.youtube_player_frame).setVisibility(View.VISIBLE);
                YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.youtube_player_fragment);
                youTubePlayerFragment.initialize(GameConfig.getThemeName(this), this);

            } else {
                videoPlayer.setVisibility(View.VISIBLE);
                changeThumbnailRow.setVisibility(View.VISIBLE);
                changeThumbnailSeparator.setVisibility(View.VISIBLE);
                changeThumbnailRow.setOnClickListener(this::showThumbnailSourceDialog);

                videoPlayer.setVideoURI(Uri.parse(video.getUrlHls()));
                mediaController = new MediaController(this);
                mediaController.setAnchorView(videoPlayer);
                videoPlayer.setMediaController(mediaController);
                // The thumbnail is drawn as the player's background in place of the first frame.
                // It is cleared on play, and restored only when seeking to 0 or earlier while
                // paused with a bitmap loaded.
                videoPlayer.setPlayPauseListener(new CallbackVideoView.PlaybackListener() {
                    @Override
                    public void onPlay() {
                        videoPlayer.setBackground(null);
                    }

                    @Override
                    public void onPause() {

                    }

                    @Override
                    public void onSeek(int ms) {
                        if (ms <= 0 && thumbnailBitmap != null && !videoPlayer.isPlaying()) {
                            videoPlayer.setBackground(new BitmapDrawable(getResources(), thumbnailBitmap));
                        }else {
                            videoPlayer.setBackground(null);
                        }
                    }
                });

                thumbnailTarget = new Target() {
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        thumbnailBitmap = bitmap;
                        videoPlayer.setBackground(new BitmapDrawable(getResources(), thumbnailBitmap));
                    }
                };

                // The thumbnail is sized for the full screen width at 16:9, with integer division
                // truncating: width 1080 gives 1080*9/16 = 607.
                if (video.getThumbnailPicture() != null) {
                    int width = ScreenMetrics.getInstance(this).getWidth();
                    int height = width * 9 / 16;
                    Picasso.get().load(video.getThumbnailPicture().getBestImage(width, height).getSourceURL()).into(thumbnailTarget);
                }

                videoPlayer.setOnPreparedListener(this::onVideoPrepared);
            }

            // Both playable kinds show the published row and pre-set both toggles from the saved
            // video.
            setPublishedRow.setVisibility(View.VISIBLE);
            setPublishedSeparator.setVisibility(View.VISIBLE);
            newVideoContainer.setVisibility(View.GONE);
            membersOnlyToggle.setChecked(video.isMembersOnly());
            publishedToggle.setChecked(video.isPublished());
        }

        // loadCategories runs before categoriesListView is assigned. This works because its
        // onPostExecute is posted to the main thread and cannot run until onCreate returns.
        loadCategories();
        categoriesListView = findViewById(R.id.categories_list_view);
        createNewCategoryLayout.setOnClickListener(this::showNewCategoryDialog);
        editCategoryTextView.setOnClickListener(this::toggleCategoryEditMode);

    }

    /**
     * Adapter for the category list. It shows checkmarks in select mode and edit/delete icons in
     * edit mode, and through ItemMoveListener it reorders rows both locally and on the server.
     */
    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> implements ItemMoveListener {
        /**
         * The list passed in by loadCategories, the same object as the activity's categories field
         * at that time, so moves reorder the shared list.
         */
        private ArrayList<Category> categories;

        public CategoryAdapter(ArrayList<Category> categories) {
            this.categories = categories;
        }

        @NonNull
        @Override
        public CategoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item_row, parent, false);
            return new CategoryViewHolder(view);
        }

        /**
         * Starts the background delete, then closes the confirmation.
         */
        private void onDeleteConfirmed(Category category, DialogInterface dialog, int which) {
            deleteCategory(category);
            dialog.cancel();

        }

        /**
         * Asks before deleting. Only Yes reaches deleteCategory, and the dialog can't be dismissed
         * by tapping outside it.
         */
        private void confirmDelete(Category category, View view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddVideoActivity.this);
            builder.setMessage(R.string.delete_category_confirmation).setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), (dialog, id) -> onDeleteConfirmed(category, dialog, id));

            builder.setNegativeButton(getString(R.string.no), (dialog, id) -> dialog.cancel());
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Renames the category on the server; passing -1 appears to leave the order unchanged.
         * The local name is only updated when the server call succeeded.
         */
        private void renameCategory(EditText editedCategoryName, final Category currentCategory, final CategoryViewHolder holder, DialogInterface dialog, int which) {
            final String name = editedCategoryName.getText().toString();
            new AsyncTask<Void, Void, MySeatApiException>() {
                @Override
                protected MySeatApiException doInBackground(Void... params) {

                    MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                    try {
                        apiClient.updateVideoCategory(currentCategory, -1, name);

                    } catch (MySeatApiException e) {
                        e.printStackTrace();
                        return e;

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MySeatApiException result) {
                    if (result != null) {
                        showError(result);

                    }else {
                        // Both the model and the visible row are updated here, so no rebind is
                        // needed.
                        currentCategory.setName(name);
                        holder.nameTextView.setText(name);
                    }
                }
            }.execute();
        }

        /**
         * Looks up the category at click time through getAdapterPosition, so rows moved since
         * binding still resolve to the right item. In select mode the checkmark is toggled
         * directly on the holder without a rebind. In edit mode a rename dialog, prefilled with
         * the current name, is shown.
         */
        private void onCategoryClicked(CategoryViewHolder holder, View view) {
            final int index = holder.getAdapterPosition();
            final Category category = categories.get(index);
            if(!isEditingCategories) {
                if(selectedCategories.contains(category)) {
                    selectedCategories.remove(category);
                    holder.checkmarkImage.setVisibility(View.GONE);

                }else {
                    selectedCategories.add(category);
                    holder.checkmarkImage.setVisibility(View.VISIBLE);
                }

            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddVideoActivity.this);
                final EditText editTextEditedName = new EditText(AddVideoActivity.this);
                editTextEditedName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                editTextEditedName.setText(category.getName());
                builder.setMessage("Rename The Category");
                builder.setView(editTextEditedName);
                builder.setPositiveButton("Save",(dialog, which) -> {
                    renameCategory(editTextEditedName, category, holder, dialog, which);
                });
                builder.setNeutralButton("Cancel", (dialog, id) -> {

                });
                AlertDialog alertDialog = builder.show();
                // The message view exists only once the dialog is shown, so it is centered after
                // show().
                TextView messageText = alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);
            }
        }

        /**
         * Listeners are set on every bind because holders are recycled between categories. The
         * delete listener captures the bound category, while the row click re-reads the position.
         */
        @Override
        public void onBindViewHolder(@NonNull CategoryViewHolder holder, int position) {
            final Category category = categories.get(position);
            if(isEditingCategories) {
                holder.checkmarkImage.setVisibility(View.GONE);
                holder.editImage.setVisibility(View.VISIBLE);
                holder.deleteImage.setVisibility(View.VISIBLE);
                holder.deleteImage.setOnClickListener(view -> confirmDelete(category, view));

            }else {
                holder.deleteImage.setVisibility(View.GONE);
                holder.editImage.setVisibility(View.GONE);
                if(selectedCategories.contains(category)) {
                    holder.checkmarkImage.setVisibility(View.VISIBLE);

                }else {
                    holder.checkmarkImage.setVisibility(View.GONE);
                }
            }
            holder.nameTextView.setText(category.getName());
            holder.layout.setOnClickListener(view -> onCategoryClicked(holder, view));

        }

        /**
         * Counts the activity's categories field, which loadCategories passed in when it built
         * this adapter.
         */
        @Override
        public int getItemCount() {
            return AddVideoActivity.this.categories.size();
        }

        /**
         * Called during a drag. The server is told first, while the moved category is still at
         * fromPosition, with a 1-based order of toPosition + 1. Then the list is shifted by
         * adjacent swaps. Moving 1 to 3 swaps (1,2) then (2,3): the item lands at index 3, the two
         * items it passed each move up one, and the server receives order 4.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            moveCategory(categories.get(fromPosition), (toPosition+1));
            if(fromPosition < toPosition) {
                for(int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(categories, i, i+1);
                }

            }else {
                for(int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(categories, i, i-1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Sends the new order for one category in the background, passing null for the name. A
         * failure shows a dialog, but the local order stays as moved.
         */
        public void moveCategory(Category category, int order) {
            new AsyncTask<Void, Void, MySeatApiException>() {
                @Override
                protected MySeatApiException doInBackground(Void... params) {
                    try {
                        MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                        apiClient.updateVideoCategory(category, order, null);

                    } catch (MySeatApiException e) {
                        return e;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MySeatApiException result) {
                    if (result != null) {
                        showError(result);

                    }
                }
            }.execute();
        }

        /**
         * Caches the row's views. The edit and delete icons are shown only in edit mode, the
         * checkmark only in select mode.
         */
        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout layout;
            private TextView nameTextView;
            private ImageView checkmarkImage, editImage, deleteImage;

            public CategoryViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.category_layout);
                nameTextView = itemView.findViewById(R.id.category_name_tv);
                checkmarkImage = itemView.findViewById(R.id.category_checkmark_img);
                editImage = itemView.findViewById(R.id.category_edit_img);
                deleteImage = itemView.findViewById(R.id.delete_icon_category);
            }
        }
    }

    /**
     * Home acts as back. Save checks in order and reports only the first problem: a title, then a
     * video source (a fresh upload, an existing id or a YouTube id), then a description if that
     * row is shown.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        }else if(item.getItemId() == R.id.save) {
            int isValid = 1;
            String errorMessage = "";
            if (titleEditText.getText() == null || titleEditText.getText().toString().equals("")) {
                isValid = 0;
                errorMessage = getString(R.string.missing_caption);

            } else if (userVideo == null && video.getId() == 0 && video.getYouTubeId() == null) {
                isValid = 0;
                errorMessage = getString(R.string.upload_a_video);

            }else if(descriptionRow.getVisibility() == View.VISIBLE) {
                if(descriptionEditText.getText() == null || descriptionEditText.getText().toString().equals("")) {
                    isValid = 0;
                    errorMessage = getString(R.string.please_enter_description);

                }
            }
            if (isValid == 0) {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setMessage(errorMessage);
                builder1.setCancelable(true);
                builder1.setPositiveButton("OK", (dialog, id) -> dialog.cancel());
                AlertDialog alert11 = builder1.create();
                alert11.show();
                return true;
            }

            // Joins the selected category ids with commas and no trailing comma: ids 4, 7 and 9
            // give "4,7,9", and no selection gives an empty string.
            String categoriesString = "";
            for(int i = 0; i < selectedCategories.size(); i++) {
                if((i+1) == selectedCategories.size()) {
                    categoriesString += selectedCategories.get(i).getId();

                }else {
                    categoriesString += selectedCategories.get(i).getId() + ",";
                }
            }

            // A new video gets a 15-character random alphanumeric GUID once; an existing GUID is
            // kept.
            if (video.getGuid() == null) {
                String guid = RandomStrings.randomAlphanumeric(15);
                video.setGuid(guid);
            }

            video.setCategories(categoriesString);
            video.setTitle(titleEditText.getText().toString());
            video.setMembersOnly(membersOnlyToggle.isChecked());
            video.setIsPublished(publishedToggle.isChecked());
            video.setDescription(descriptionEditText.getText().toString());
            new AsyncTask<Void, Void, MySeatApiException>() {
                @Override
                protected MySeatApiException doInBackground(Void... params) {
                    try {
                        // id 0 means the video is not yet on the server, so it is created.
                        // Otherwise it is updated together with whichever thumbnail form is
                        // pending.
                        if (video.getId() == 0) {
                            MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                            apiClient.saveVideo(video, userVideo, GameConfig.getVersionCode(getApplicationContext()));

                        }else {
                            MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(getApplicationContext(), this);
                            apiClient.updateVideo(video, userVideo, GameConfig.getVersionCode(getApplicationContext()), thumbnailPicture, thumbnailFilename);
                        }
                    } catch (MySeatApiException e) {
                        return e;

                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MySeatApiException result) {
                    if (result != null) {
                        showError(result);

                    }else {
                        // On success the timeline is flagged for refresh and did_upload is
                        // returned to the caller before the screen closes.
                        PrefsStore.putBoolean(AddVideoActivity.this, "timeline_needs_refresh", true);
                        Intent intent = new Intent();
                        intent.putExtra("did_upload", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }.execute();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reinflated on every prepare so saveMenuItem always points at the current menu's item.
     * menu.clear keeps items from being added twice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.admin_events_add, menu);
        saveMenuItem = menu.findItem(R.id.save);
        return true;
    }

    /**
     * Cancels any running thumbnail or URL task, with interruption. onStop does the same.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (thumbnailUploadTask != null) {
            thumbnailUploadTask.cancel(true);
        }
        if (urlUploadTask != null) {
            urlUploadTask.cancel(true);
        }
    }

    /**
     * Routes by the marker. A request whose second permission is for_thumbnail came from
     * onThumbnailSourceSelected, and only the first result, the camera, is checked; every other
     * request is passed to the uploader.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (permissions.length > 1 && permissions[1].equals("for_thumbnail")) {
            switch (requestCode) {
                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        launchImagePicker();

                    } else {
                        Toast.makeText(this, "You must grant permission to the app to access the camera.", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

        } else {
            videoUploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (thumbnailUploadTask != null) {
            thumbnailUploadTask.cancel(true);
        }
        if (urlUploadTask != null) {
            urlUploadTask.cancel(true);
        }
    }

    /**
     * Uploads a gallery image to S3 as a public-read object and registers it as a video_thumbnail
     * picture with its pixel size. On success it shows the image and makes it the pending
     * thumbnail. Any failure ends in a null result, which only clears the task field.
     */
    public class ThumbnailUploadTask extends AsyncTask<Void, Void, Picture> {
        private Uri fileUri;
        private MySeatApiException error;

        public ThumbnailUploadTask(Uri fileUri) {
            this.fileUri = fileUri;
        }

        /**
         * Runs on the main thread through runOnUiThread. The percent is the event's transferred
         * bytes over the file length times 100, truncated: 2,500,000 of 10,000,000 bytes shows 25.
         * The completed event switches the label to processing.
         */
        private void updateProgress(ProgressEvent progressEvent, File uploadFile) {
            TextView textView = findViewById(R.id.txt_change_thumbnail);
            if (progressEvent.getEventCode() != ProgressEvent.COMPLETED_EVENT_CODE) {
                int progress = (int) ((float) (progressEvent.getBytesTransferred() + 0) / uploadFile.length() * 100.0);
                textView.setText(getString(R.string.uploading_percent, progress));
            } else {
                textView.setText(R.string.processing);
            }
        }

        @Override
        protected Picture doInBackground(Void... params) {
            // A Uri that can't be resolved to a file path ends the task with null.
            String fileName = DrawableTinter.getFilePath(fileUri, AddVideoActivity.this);
            if (fileName != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the image bounds are decoded, without loading pixels, to get the width and
                // height sent to uploadPictureOfType.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileName, options);

                final File uploadFile = new File(fileName);

                UploadToken uploadToken = null;
                try {
                    // A failed token fetch is logged and leaves the token null, which skips the
                    // upload below.
                    uploadToken = UploadTokenCache.getInstance(AddVideoActivity.this).getUploadToken("com.veltavo.video-thumbnails");
                } catch (MySeatApiException e) {
                    e.printStackTrace();
                }

                if (uploadToken != null) {
                    // The same key names the S3 object and is sent to uploadPictureOfType, tying
                    // the server record to the uploaded file.
                    String resourceKey = DrawableTinter.buildUploadName(getContentResolver(), uploadFile);

                    PutObjectRequest putObjectRequest = new PutObjectRequest("com.veltavo.video-thumbnails", resourceKey, uploadFile);
                    putObjectRequest.setCannedAcl(CannedAccessControlList.PublicRead);

                    putObjectRequest.setGeneralProgressListener(progressEvent -> runOnUiThread(() -> updateProgress(progressEvent, uploadFile)));
                    new S3Uploader(uploadToken).upload(putObjectRequest);

                    try {
                        return MySeatApiClient.getInstanceWithTask(AddVideoActivity.this, this).uploadPictureOfType(resourceKey,
                                options.outWidth, options.outHeight, "video_thumbnail");
                    } catch (MySeatApiException e) {
                        error = e;
                        e.printStackTrace();
                    }

                } else {
                    Log.e(AddVideoActivity.TAG, "Couldn't retrieve valid credentials");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Picture picture) {
            // Cleared first so the lifecycle cancels in onStop and onDestroy don't target a
            // finished task.
            thumbnailUploadTask = null;
            if (picture != null) {
                // Setting the picture clears thumbnailFilename, the reverse of what
                // onActivityResult does for a filename result.
                thumbnailPicture = picture;
                thumbnailFilename = null;
                int width = ScreenMetrics.getInstance(AddVideoActivity.this).getWidth();
                int height = width * 9 / 16;
                Picasso.get().load(thumbnailPicture.getBestImage(width, height).getSourceURL()).into(thumbnailTarget);
                TextView textView = findViewById(R.id.txt_change_thumbnail);
                textView.setText(R.string.upload_complete);
            }
        }
    }

    /**
     * Asks the server to import a video from a URL as a team_video user video. On success it
     * stores the result in the activity's userVideo and enables save.
     */
    public class UrlVideoUploadTask extends AsyncTask<String, Void, UserVideo> {
        private String url;
        private MySeatApiException error;

        private void showUploadError() {
            showMessage(error.getMessage());
        }

        private void onUrlUploaded() {
            chooseVideoButton.setVisibility(View.GONE);
            uploadStatusTextView.setVisibility(View.VISIBLE);
            uploadStatusTextView.setText(getString(R.string.video_selected));
            saveMenuItem.setEnabled(true);
        }

        @Override
        protected UserVideo doInBackground(String... params) {
            // Only the first argument is used; it is kept in url.
            url = params[0];
            UserVideo uploadedVideo = null;
            try {
                MySeatApiClient apiClient = MySeatApiClient.getInstanceWithTask(AddVideoActivity.this, this);
                uploadedVideo = apiClient.createUserVideo(null, "team_video", url, rotation);
            } catch (MySeatApiException e) {
                e.printStackTrace();
                error = e;
            }
            return uploadedVideo;
        }

        @Override
        public void onPostExecute(UserVideo userVideo) {
            // An error takes precedence. A null result without an error leaves the status and save
            // item as they were.
            if (error != null) {
                runOnUiThread(() -> {
                    showUploadError();
                });
            } else if (userVideo != null) {
                AddVideoActivity.this.userVideo = userVideo;
                runOnUiThread(() -> {
                    onUrlUploaded();
                });
            }
        }
    }
}
