/*
 * Opens the image screen with the save option for a given URL, taps download, and checks the toast
 * text. One picture is expected to save a non-empty file under the public Downloads directory, and
 * the other to fail with the error toast. Write permission on external storage is granted before
 * every test.
 */
package com.veltavo.android.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /**
     * Returns the screen after the download click and one settle, so callers check only side
     * effects: the toast shown and the file written.
     */
    private Activity saveFrom(String url) {
        // As MainActivity opens it for the "saveimage/" link.
        android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), ImageActivity.class);
        intent.putExtra("image_url", url);
        intent.putExtra("with_save_option", true);
        Activity shown = AppRun.start(intent);
        shown.findViewById(R.id.download_button).performClick();
        AppRun.settle();
        return shown;
    }

    @Test
    public void theSaveImageLinkShowsThePictureAndSavesItToDownloads() {
        saveFrom("https://media.veltavo.example/crowd.jpg");
        assertTrue(ShadowToast.showedToast("crowd.jpg saved to your Downloads"));
        // File.length returns 0 for a file that does not exist, so this one check covers both a
        // missing file and an empty one.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "crowd.jpg").length() > 0);
    }

    @Test
    public void aPictureTheHostDoesNotHoldIsNotSaved() {
        saveFrom("https://media.veltavo.example/gone.jpg");
        assertTrue(ShadowToast.showedToast("There was a problem saving the image to local storage"));
    }
}
