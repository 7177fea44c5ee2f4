/*
 * Walks the gallery while signed in. The grid shows the team's single picture, and tapping it
 * opens the details screen. A comment typed into the editor row and posted is then read back from
 * the server for that media, where it should come first.
 */
package com.veltavo.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.gallery.GalleryMediaDetailsActivity;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone: the editor and its post button show under the picture
public class GalleryActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theGalleryShowsTheTeamsPicturesAndAPictureTakesAComment() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        // As the More menu's "gallery" item opens it.
        GalleryActivity gallery = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class));
        RecyclerView grid = gallery.findViewById(R.id.gallery_grid);
        // The grid has no child views until it is measured and laid out. Without these two calls,
        // getChildAt(0) below would find nothing to click.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // The served data holds exactly one gallery picture.
        assertEquals(1, grid.getAdapter().getItemCount());

        grid.getChildAt(0).performClick();
        // The click should have started the media details screen.
        Activity details = AppRun.next(gallery);
        assertTrue(details instanceof GalleryMediaDetailsActivity);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Fans at the gate"));
        // The editor row the list shows now (a rebind after the comments load leaves the old one behind).
        RecyclerView list = details.findViewById(R.id.comment_list);
        ((EditText) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.comment_editor)).setText("Great shot");
        details.findViewById(R.id.btn_post_comment).performClick();
        AppRun.settle();

        // The same media object the details screen was opened with is used to ask the server
        // directly for its comments.
        GalleryMedia media = details.getIntent().getParcelableExtra("gallery_media");
        List<Comment> comments = client.getGalleryComments(media);
        assertEquals("Great shot", comments.get(0).getMessage()); // newest first
    }
}
