/*
 * Drives a post link through MainActivity into the add-photo screen and feeds it a small file as
 * the picked image. It then types a caption, posts, and inspects the service start the screen
 * requests. That memory must carry the caption and event 41, the start must pass user id 2, and
 * the screen must finish.
 */
package com.veltavo.android.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.timeline.TimelineTestSupport;
import com.veltavo.android.model.Memory;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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
        // Login comes after the link activity starts and before passSplash, so the screen started
        // next from main is the add screen for a logged-in user; if it is not, the instanceof
        // check prints it.
        MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        TimelineTestSupport.passSplash();
        Activity add = AppRun.next(main);
        assertTrue(String.valueOf(add), add instanceof AddMemoryActivity);

        File picked = new File(add.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Four fixed bytes make the picked file non-empty; the test checks the caption, event
            // and user, not the image contents.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        add.findViewById(R.id.btn_add_photo).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // No picker runs: a result is delivered straight back for the request the button started,
        // with the file's URI as its data.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ((EditText) add.findViewById(R.id.memory_caption)).setText("From row 12");
        add.findViewById(R.id.btn_post).performClick();

        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Started services are read in order, and the loop skips those without the memory extra.
        // getNextStartedService returns null once the list is used up, so a post that starts no
        // matching service ends in NullPointerException.
        while (!upload.hasExtra("com.veltavo.android.model.memory")) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // past the services started earlier
        }
        assertEquals(PhotoUploadService.class.getName(), upload.getComponent().getClassName());
        Memory memory = upload.getParcelableExtra("com.veltavo.android.model.memory");
        assertEquals("From row 12", memory.getMessage());
        assertEquals(41, memory.getEvent().getId());
        // getLongExtra falls back to 0, so a missing user_id fails this check rather than passing
        // it.
        assertEquals(2, upload.getLongExtra("user_id", 0));
        assertTrue(add.isFinishing());
    }
}
