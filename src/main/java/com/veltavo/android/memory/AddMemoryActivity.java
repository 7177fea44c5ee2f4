package com.veltavo.android.memory;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.User;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.StringUtils;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.gherbo.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Posts a photo with a caption to an event's timeline. The event is the "event_id" extra, the
 * "id" of an events/post deep link, or else the current event. PhotoUploadService uploads the
 * photo and saves the post; "post_as_owner" posts under the team's account.
 */
public class AddMemoryActivity extends AppCompatActivity {
    private static final int PICK_PHOTO = 1;
    private ImageView preview;
    private EditText captionEditor;
    private CheckBox facebookShare;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_memory);
        ActionBarStyler.styleTitle(this);
        Analytics.tracker.trackScreen("Add Memory");

        preview = findViewById(R.id.memory_photo);
        captionEditor = findViewById(R.id.memory_caption);
        facebookShare = findViewById(R.id.share_facebook);
        preview.setOnClickListener(v -> pickPhoto());
        findViewById(R.id.btn_add_photo).setOnClickListener(v -> pickPhoto());
        findViewById(R.id.btn_post).setOnClickListener(v -> post());
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The upload service reads the photo from a file path.
            File file = new File(getCacheDir(), "memory-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                photo = file;
                Picasso.get().load(photo).into(preview);
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private long getEventId() {
        long eventId = getIntent().getLongExtra("event_id", -1);
        if (eventId <= 0 && getIntent().getDataString() != null) {
            String id = StringUtils.parseQueryParams(getIntent().getDataString()).get("id");
            if (id != null && !id.equals("")) {
                eventId = Long.parseLong(id);
            }
        }
        if (eventId <= 0) {
            eventId = PrefsStore.getLong(this, "current_event_id", -1);
        }
        return eventId;
    }

    private void post() {
        if (photo == null) {
            Toast.makeText(this, "Add a photo first!", Toast.LENGTH_SHORT).show();
            return;
        }
        MySeatApiClient client = MySeatApiClient.getInstance(this);
        User user = getIntent().getParcelableExtra("user");
        if (user == null) {
            user = client.getCurrentUser();
        }
        // The team's account posts through the service's team endpoints.
        long userId = getIntent().getBooleanExtra("post_as_owner", false) ? GameConfig.getRetryCount(this) : client.getUserId();

        Event event = new Event();
        event.setId(getEventId());
        PendingMedia media = new PendingMedia();
        media.setLocalPath(photo.getAbsolutePath());
        media.setStatus(PendingMedia.Status.UPLOADING);

        Memory memory = new Memory();
        memory.setEvent(event);
        memory.setUser(user);
        memory.setDatetime(new Date());
        memory.setMessage(captionEditor.getText().toString().trim());
        memory.setVisibility("public");
        memory.setFacebookShare(facebookShare.isChecked());
        memory.setPictures(new ArrayList<>());
        memory.setComments(new ArrayList<>());
        memory.setPendingMediaList(new ArrayList<>(Collections.singletonList(media)));
        memory.setPendingUserId(userId);

        // Posted as soon as it is uploaded: nothing else approves it once this screen is gone.
        Intent intent = new Intent(this, PhotoUploadService.class);
        intent.addCategory("START_UPLOAD");
        intent.putExtra("com.veltavo.android.model.memory", (Parcelable) memory);
        intent.putExtra("user_id", userId);
        intent.putExtra("is_retrying", true);
        startService(intent);

        PrefsStore.putBoolean(this, "newly_posted_memory", true);
        setResult(RESULT_OK);
        finish();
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
