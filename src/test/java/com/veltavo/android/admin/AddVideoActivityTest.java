/*
 * Tests the admin video form against the server in four cases: editing a title, refusing a new
 * video with nothing uploaded, adding a video by id through the choose dialog, and saving two
 * categories. Each result is read through the client or by reopening a screen, so the tests prove
 * the server kept the change, not just the form.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Video;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddVideoActivityTest extends AdminSession {
    @Test
    public void anEditedVideoTitleIsSavedToTheServer() throws Exception {
        Activity activity = editFirst("video", R.id.video_item_row);
        EditText title = activity.findViewById(R.id.video_title_et);
        assertEquals("Coach after the game", title.getText().toString());
        title.setText("Coach on the win");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(activity.isFinishing());
        // The first row that editFirst opened is expected to be video 62, so its stored title must
        // now read as edited.
        assertEquals("Coach on the win", client.getVideo(62).getTitle());
    }

    @Test
    public void aNewVideoWithNothingUploadedIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddVideoActivity.class);
        intent.putExtra("type", "video");
        AddVideoActivity activity = AppRun.start(intent);
        ((EditText) activity.findViewById(R.id.video_title_et)).setText("Pre-game warm-up");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        // With a title but no upload, save must keep the activity open and show the upload_a_video
        // message.
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.upload_a_video),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void aPostedVideoShowsInTheAdminsVideosList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddVideoActivity.class);
        intent.putExtra("type", "video");
        AddVideoActivity activity = AppRun.start(intent);
        activity.findViewById(R.id.btn_choose_video).performClick();
        // The chooser's third item opens a second dialog, whose view holds the video-id field as
        // its first child.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // getLatestAlertDialog now returns that second dialog, not the chooser.
        AlertDialog youTube = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(youTube).getView()).getChildAt(0)).setText("aB3dE5fG7hJ");
        youTube.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's confirm handling finish before the title is typed and the form is
        // saved.
        AppRun.settle();
        ((EditText) activity.findViewById(R.id.video_title_et)).setText("Pre-game warm-up");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();
        assertTrue(activity.isFinishing());

        // A fresh list screen for the video type is started, so the title has to come from the
        // server's list, not the form's state.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), AdminContentListActivity.class);
        list.putExtra("type", "video");
        assertTrue(AppRun.texts(AppRun.start(list)).contains("Pre-game warm-up"));
    }

    @Test
    public void aVideoSavedWithTwoCategoriesReopensWithBothChosen() throws Exception {
        Activity activity = editFirst("video", R.id.video_item_row);
        // Interviews is chosen already; the admin adds Highlights.
        categoryRow(activity, "Highlights").findViewById(R.id.category_layout).performClick();
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        // Reopening the first video rebuilds the form from saved data, so both checkmarks being
        // visible shows that both categories were stored.
        Activity again = editFirst("video", R.id.video_item_row);
        for (String name : new String[] {"Interviews", "Highlights"}) {
            assertEquals(name, View.VISIBLE, categoryRow(again, name).findViewById(R.id.category_checkmark_img).getVisibility());
        }
        List<Long> highlights = new ArrayList<>();
        // getVideos for Highlights, with 50 and the two flags, returns a pair whose second value
        // holds the videos; id 62 among them shows the server filed the video under that category.
        for (Video video : client.getVideos(0, "Highlights", 50, true, false).second) highlights.add(video.getId());
        assertTrue(highlights.toString(), highlights.contains(62L));
    }

    /**
     * Searches only the list's laid-out children and returns the first whose subtree shows the
     * name; a row that isn't laid out is not found and raises an AssertionError.
     */
    private static View categoryRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.categories_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.withText(list.getChildAt(i), name) != null) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }
}
