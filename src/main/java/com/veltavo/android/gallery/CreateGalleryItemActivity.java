/*
 * Lets the user capture or pick a photo, uploads it through ImageUploader, then saves it as a
 * gallery item with an optional caption and event through MySeatApiClient. onCreate builds the
 * uploader with callbacks that swap the top buttons for a status line and, on success, flip the
 * Save menu item on. Save flips it off and starts UploadTask, whose result either resets the form
 * or flips Save back on. A RecyclerView shows a caption row, a toggle and a create-new row,
 * followed by events that EventsLoadTask loads when the toggle is checked; tapping an event
 * records its id.
 */
package com.veltavo.android.gallery;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.kyleduo.switchbutton.SwitchButton;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.util.ImageUploader;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.GalleryMedia;
import com.veltavo.android.model.Team;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.gherbo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CreateGalleryItemActivity extends AppCompatActivity {

    @BindView(R.id.btn_take_new)
    Button btnTakeNew;
    @BindView(R.id.btn_choose_existing)
    Button btnChsExisting;
    @BindView(R.id.icon_camera)
    ImageView iconCamera;
    @BindView(R.id.upload_status)
    TextView uploadStatus;
    @BindView(R.id.caption_and_event_recycler)
    RecyclerView captionAndEventRecycler;

    private ContentAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private MenuItem mSaveMenuItem;
    /**
     * Non-null only while an events load runs; handleToggle checks it so no second load starts,
     * and onPostExecute clears it.
     */
    private EventsLoadTask mEventsLoadTask;
    /**
     * Set by CaptionViewHolder's constructor, so it is null until the recycler creates the caption
     * row; submitGalleryItem then uses an empty caption.
     */
    private EditText mCaptionEdit;
    /**
     * Checkmark view of the selected event row, kept so that selecting another row can hide it;
     * null when nothing is selected.
     */
    private ImageView mSelectedCheckmark;
    /**
     * Starts false so Save stays off until an upload completes.
     */
    private boolean mSaveEnabled = false;
    private ImageUploader mMediaPicker;
    /**
     * Built afresh on each Save and read by UploadTask on its background thread; cleared only
     * after a successful save.
     */
    private GalleryMedia mPendingMedia;
    private UploadTask mUploadTask;
    /**
     * Events shown after the three fixed rows; starts empty, is replaced whole by EventsLoadTask
     * and is cleared in place when the toggle is switched off.
     */
    private List<Event> mEvents;
    /**
     * -1 means no event; it is also what gets saved when nothing is selected.
     */
    private long mSelectedEventId = -1;
    private Typeface mTypeface;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to ImageUploader unfiltered; any request-code matching happens inside
        // it.
        mMediaPicker.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.btn_choose_existing)
    public void onChsExistingClick() {
        mMediaPicker.selectImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The isTablet resource decides: phones are locked to portrait, tablets keep any
        // orientation.
        if (!getResources().getBoolean(R.bool.isTablet))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_create_gallery);

        ActionBarStyler.styleTitle(this);

        // Loaded once and reused by the buttons, the status text and every row holder created
        // later.
        mTypeface = Typeface.createFromAsset(getAssets(), "fonts/futurabt-light-opentype.otf");
        // Must follow setContentView, because ButterKnife looks the ids up in the inflated layout.
        ButterKnife.bind(this);

        // mEvents has to exist before the adapter is attached, since getItemCount reads it.
        mEvents = new ArrayList<>();
        mAdapter = new ContentAdapter();
        mLayoutManager = new LinearLayoutManager(this);

        Button buttonTakeNew = (Button) findViewById(R.id.btn_take_new);
        buttonTakeNew.setTypeface(mTypeface);
        Button buttonChooseExisting = (Button) findViewById(R.id.btn_choose_existing);
        buttonChooseExisting.setTypeface(mTypeface);
        uploadStatus.setTypeface(mTypeface);

        Drawable cameraDrawable = DrawableTinter.tint(this.iconCamera.getDrawable(), getResources().getColor(R.color.admin_top_items));
        iconCamera.setImageDrawable(cameraDrawable);
        captionAndEventRecycler.setAdapter(mAdapter);
        captionAndEventRecycler.setLayoutManager(mLayoutManager);

        // The no-argument callback hides the two buttons and shows the status text; the progress
        // listener rewrites that text, and each error path restores the buttons through
        // showUploadError.
        mMediaPicker = new ImageUploader(this, "gallery", () -> showUploadingState(), new ImageUploader.UploadProgressListener() {
            @Override
            public void onSaving() {
                uploadStatus.setText(getString(R.string.processing));
            }

            @Override
            public void onProgress(int percentComplete) {
                uploadStatus.setText(getString(R.string.uploading_percent, percentComplete));
            }

            @Override
            public void onError(MySeatApiException error) {
                showUploadError();
            }

            @Override
            public void onTransferFailed() {
                showUploadError();
            }
        }, new ImageUploader.CompletionCallbacks() {
            @Override
            public void onSuccess() {
                // Save starts off, so this flip turns it on; mSaveMenuItem is assigned only in
                // onPrepareOptionsMenu.
                toggleSaveEnabled();
                uploadStatus.setText(getString(R.string.upload_complete));
            }

            @Override
            public void onError(MySeatApiException e) {
                showUploadError();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) arrow acts like the back button.
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.save) {
            // Turning Save off before the upload blocks a second submission while UploadTask runs;
            // a failed save turns it back on.
            toggleSaveEnabled();
            submitGalleryItem();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is prepared; the Save item and its enabled state
        // are re-read each time.
        menu.clear();
        getMenuInflater().inflate(R.menu.admin_gallery_create, menu);
        mSaveMenuItem = menu.findItem(R.id.save);
        mSaveMenuItem.setEnabled(mSaveEnabled);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded so ImageUploader can go on with a camera capture it
        // asked permission for.
        mMediaPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @OnClick(R.id.btn_take_new)
    public void onTakeNewClick() {
        mMediaPicker.checkCameraPermissionAndCapture();
    }

    /**
     * The buttons return only through showUploadError or a successful save.
     */
    private void showUploadingState() {
        btnTakeNew.setVisibility(View.GONE);
        btnChsExisting.setVisibility(View.GONE);
        uploadStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a dialog with an OK button and puts the screen back in its pre-upload state so the
     * user can pick again.
     */
    private void showUploadError() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Error uploading picture. Please try again.");
        dialog.setPositiveButton(R.string.ok, (dialog1, which) -> {
            dialog1.dismiss();
        });
        dialog.create().show();
        btnTakeNew.setVisibility(View.VISIBLE);
        btnChsExisting.setVisibility(View.VISIBLE);
        uploadStatus.setVisibility(View.GONE);
    }

    /**
     * Flips rather than sets, so the calls must alternate: off to on after an upload, on to off at
     * Save, off to on after a failed save.
     */
    private void toggleSaveEnabled() {
        mSaveEnabled = !mSaveEnabled;
        mSaveMenuItem.setEnabled(mSaveEnabled);
    }

    /**
     * Builds the item from the uploaded picture, the current caption, the current time, type
     * picture and the selected event id, then saves it off the main thread.
     */
    public void submitGalleryItem() {
        mPendingMedia = new GalleryMedia();
        mPendingMedia.setPicture(mMediaPicker.getPicture());
        String caption = mCaptionEdit != null ? mCaptionEdit.getText().toString() : "";
        mPendingMedia.setCaption(caption);
        mPendingMedia.setDatetime(new Date());
        mPendingMedia.setType("picture");
        mPendingMedia.setEventId(mSelectedEventId);

        mUploadTask = new UploadTask();
        mUploadTask.execute();
    }

    public class UploadTask extends AsyncTask<Void, Void, GalleryMedia> {

        @Override
        protected GalleryMedia doInBackground(Void... nothing) {
            GalleryMedia result;
            try {
                // Any MySeatApiException becomes a null result, which onPostExecute treats as a
                // failure.
                result = MySeatApiClient.getInstanceWithTask(CreateGalleryItemActivity.this, this).uploadGalleryMedia(mPendingMedia);
            } catch (MySeatApiException e) {
                e.printStackTrace();
                result = null;
            }
            return result;
        }

        @Override
        public void onPostExecute(GalleryMedia media) {
            // On failure the form is left as it was and Save is turned back on.
            mUploadTask = null;
            if (media != null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateGalleryItemActivity.this);
                alertDialog.setTitle("Gallery");
                alertDialog.setMessage("Gallery item added!");
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.create().show();
                // Clears the caption for the next item; Save stays off until the next upload
                // success turns it on.
                mCaptionEdit.setText("");
                mPendingMedia = null;
                // Restores the capture buttons so another picture can be added.
                btnTakeNew.setVisibility(View.VISIBLE);
                btnChsExisting.setVisibility(View.VISIBLE);
                uploadStatus.setVisibility(View.GONE);
            } else {
                toggleSaveEnabled();
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CreateGalleryItemActivity.this);
                alertDialog.setMessage("Error saving gallery item. Please try again.");
                alertDialog.setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                });
                alertDialog.create().show();
            }
        }
    }

    /**
     * Fetches events for a Team built from GameConfig.getVersionCode, sending the filter pairs
     * on_schedule=1 and types=appearance.
     */
    private class EventsLoadTask extends AsyncTask<Void, Void, List<Event>> {

        @Override
        protected List<Event> doInBackground(Void... nothing) {
            List<Event> result = null;
            List<Pair<String, String>> filters = new ArrayList<>();
            filters.add(new Pair<String, String>("on_schedule", "1"));
            filters.add(new Pair<String, String>("types", "appearance"));

            try {
                result = MySeatApiClient
                        .getInstanceWithTask(CreateGalleryItemActivity.this, this)
                        .getTeamEvents(new Team(GameConfig.getVersionCode(CreateGalleryItemActivity.this)), filters)
                        .getEvents();
            } catch (MySeatApiException e) {
                // On error the result stays null, which leaves the current list as it is.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<Event> events) {
            super.onPostExecute(events);
            mEventsLoadTask = null;
            // A null result keeps the old list; otherwise the list reference is replaced, not
            // merged.
            if (events != null) {
                mEvents = events;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class ContentAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        @Override
        public int getItemCount() {
            // With n events the count is n + 3; with none it is 2, so the create-new row at
            // position 2 appears only once events exist. For example, 4 events give 7 rows.
            return mEvents.size() > 0 ? mEvents.size() + 3 : 2; // caption edit, show toggle, create new event, and then # of events
        }

        @Override
        public int getItemViewType(int position) {
            // Type codes: 0 caption, 1 toggle, 3 create-new, 2 event; every position from 3 up is
            // an event row.
            switch (position) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 3;
                default:
                    return 2;
            }
        }

        @Override
        public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            // Only event rows carry data; the fixed rows are set up entirely in their
            // constructors.
            switch (type) {
                case 0:
                    break;
                case 1:
                    break;
                case 3:
                    break;
                default:
                    ((EventViewHolder) viewHolder).bind(mEvents.get(position - 3));
                    break;
            }

        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            ItemViewHolder viewHolder = null;
            // Rows are inflated with attachToRoot false so the RecyclerView attaches them itself.
            switch (type) {
                case 0:
                    viewHolder = new CaptionViewHolder(getLayoutInflater().inflate(R.layout.row_add_gallery_caption, captionAndEventRecycler, false));
                    break;
                case 1:
                    viewHolder = new ToggleViewHolder(getLayoutInflater().inflate(R.layout.row_add_gallery_toggle, captionAndEventRecycler, false));
                    break;
                case 3:
                    viewHolder = new CreateNewViewHolder(getLayoutInflater().inflate(R.layout.row_add_gallery_new_event, captionAndEventRecycler, false));
                    break;
                case 2:
                    viewHolder = new EventViewHolder(getLayoutInflater().inflate(R.layout.row_add_gallery_event, captionAndEventRecycler, false));
                    break;
            }
            return viewHolder;
        }
    }

    public class CaptionViewHolder extends ItemViewHolder {

        @BindView(R.id.caption)
        EditText mCaption;

        public CaptionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Hands the EditText to the activity so submitGalleryItem can read the caption; if the
            // row is recreated, the newest holder's field replaces it.
            CreateGalleryItemActivity.this.mCaptionEdit = mCaption;
            mCaption.setTypeface(mTypeface);
        }
    }

    public class ToggleViewHolder extends ItemViewHolder {

        @BindView(R.id.toggle)
        SwitchButton toggle;
        @BindView(R.id.add_to_event_label)
        TextView addToEventLabel;

        public ToggleViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            addToEventLabel.setTypeface(mTypeface);

            toggle.setOnCheckedChangeListener((toggleButton, isChecked) -> handleToggle(toggleButton, isChecked));
        }

        /**
         * Checking starts one events load unless one is running; unchecking empties the list,
         * clears the selection and refreshes, so the row count drops back to 2.
         */
        private void handleToggle(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                if (mEventsLoadTask == null) {
                    mEventsLoadTask = new EventsLoadTask();
                    mEventsLoadTask.execute();
                }
            } else {
                mEvents.clear();
                mSelectedEventId = -1;
                mSelectedCheckmark = null;
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public class EventViewHolder extends ItemViewHolder {

        @BindView(R.id.event_title)
        TextView eventTitle;
        @BindView(R.id.img_checkmark)
        ImageView imgCheckmark;

        public EventViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            eventTitle.setTypeface(mTypeface);

            Drawable checkmark = DrawableTinter.tint(imgCheckmark.getDrawable(), getResources().getColor(R.color.black));
            imgCheckmark.setImageDrawable(checkmark);
        }

        /**
         * Shows the checkmark only for the event that matches mSelectedEventId; a recycled holder
         * that held the mark but now shows another event lets go of mSelectedCheckmark.
         */
        private void bind(Event event) {
            eventTitle.setText(event.getTitle());
            boolean selected = event.getId() == mSelectedEventId;
            imgCheckmark.setVisibility(selected ? View.VISIBLE : View.GONE);
            if (selected) mSelectedCheckmark = imgCheckmark;
            else if (mSelectedCheckmark == imgCheckmark) mSelectedCheckmark = null;
            // The listener is replaced on each bind, so a click always refers to the event now
            // shown.
            itemView.setOnClickListener(view -> { onEventSelected(event, view); });
        }

        /**
         * Tapping an unchecked row selects it and hides the previous row's mark; tapping the
         * checked row deselects it, leaving -1.
         */
        private void onEventSelected(Event event, View itemView) {
            if (imgCheckmark.getVisibility() == View.GONE) {
                imgCheckmark.setVisibility(View.VISIBLE);
                mSelectedEventId = event.getId();
                if (mSelectedCheckmark != null) mSelectedCheckmark.setVisibility(View.GONE);
                mSelectedCheckmark = imgCheckmark;
            } else if (imgCheckmark.getVisibility() == View.VISIBLE) {
                imgCheckmark.setVisibility(View.GONE);
                mSelectedCheckmark = null;
                mSelectedEventId = -1;
            }
        }
    }

    public class CreateNewViewHolder extends ItemViewHolder {

        @BindView(R.id.img_plus)
        ImageView imgPlusSign;
        @BindView(R.id.txt_new_event)
        TextView txtNewEvent;

        /**
         * Only shows a tinted plus icon and a label; no click handling is attached here.
         */
        public CreateNewViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            txtNewEvent.setTypeface(mTypeface);

            Drawable plusSign = DrawableTinter.tint(imgPlusSign.getDrawable(), getResources().getColor(R.color.black));
            imgPlusSign.setImageDrawable(plusSign);
        }
    }

    /**
     * Shared base type so one adapter can hold all four kinds of row.
     */
    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
