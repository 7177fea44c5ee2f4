package com.veltavo.android.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.timeline.TimelineTestSupport;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;
import com.veltavo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/** Posting a photo: the screen as the events/post link opens it, up to handing the post to the upload service. */
@RunWith(RobolectricTestRunner.class)
public class AddMemoryActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aPickedPhotoWithACaptionGoesToTheUploadServiceForTheEvent() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gherbo://events/post?id=41"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = AppRun.start(link);
        // Sign-in happens after the link is taken in but before the splash is passed, so the add
        // screen opens for the signed-in user whose id, 2, is checked below.
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        TimelineTestSupport.passSplash();
        Activity add = AppRun.next(main);
        assertTrue(String.valueOf(add), add instanceof AddMemoryActivity);

        // The picked file is written to the screen's cache directory, so the URI in the picker
        // result points at a file that exists.
        File picked = new File(add.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        add.findViewById(R.id.btn_add_photo).performClick();
        // The picker intent the button launched is taken from the shadow and answered with
        // RESULT_OK and the file's URI, as a gallery app would answer it.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) add.findViewById(R.id.memory_caption)).setText("From row 12");
        add.findViewById(R.id.btn_post).performClick();

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Earlier steps in the flow start other services too, so the started-service queue is read
        // until it reaches the intent that carries the memory extra.
        while (!upload.hasExtra("com.veltavo.android.model.memory")) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // past the services started earlier
        }
        assertEquals(PhotoUploadService.class.getName(), upload.getComponent().getClassName());
        Memory memory = upload.getParcelableExtra("com.veltavo.android.model.memory");
        assertEquals("From row 12", memory.getMessage());
        assertEquals(41, memory.getEvent().getId());
        // The user id extra is a long, so the expected value is read with a default of 0.
        assertEquals(2, upload.getLongExtra("user_id", 0));
        // Once the post has been handed to the service, the add screen is finishing.
        assertTrue(add.isFinishing());
    }

    /** A post whose photo is already uploaded, sent again as the timeline's retry sends it, while the server is down. */
    @Test
    public void aPostTheServerCannotSaveIsReportedAsFailed() throws Exception {
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        PendingMedia media = new PendingMedia();
        media.setLocalPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg").getPath());
        // A pending media item already marked SAVED is the post whose photo is uploaded, as the
        // timeline's retry sends it.
        media.setStatus(PendingMedia.Status.SAVED);
        Event event = new Event();
        event.setId(41);
        Memory memory = new Memory();
        memory.setEvent(event);
        memory.setMessage("From row 12");
        memory.setVisibility("public");
        memory.setPictures(new ArrayList<>());
        memory.setComments(new ArrayList<>());
        memory.setPendingMediaList(new ArrayList<>(Collections.singletonList(media)));
        // The stub server is stopped just before the service runs, so saving the post has nothing
        // to reach.
        StubServer.stop();

        Intent retry = new Intent(RuntimeEnvironment.getApplication(), PhotoUploadService.class).addCategory("START_UPLOAD")
                .putExtra("com.veltavo.android.model.memory", (Parcelable) memory).putExtra("user_id", 2L).putExtra("is_retrying", true);
        // The service is driven by its controller: it is created and then given the retry intent
        // with start id 1.
        Robolectric.buildService(PhotoUploadService.class, retry).create().startCommand(0, 1);
        // until waits for the FAILED broadcast, because the service's work need not be done when
        // startCommand returns.
        AppRun.until(() -> failedReported());

        assertTrue(failedReported());
    }

    private static boolean failedReported() {
        // The broadcast list is copied before it is walked, so broadcasts sent during the loop do
        // not change the list being iterated.
        for (Intent sent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (sent.getParcelableExtra("com.veltavo.android.memory.status") == PendingMedia.Status.FAILED) {
                return true;
            }
        }
        return false;
    }
}
