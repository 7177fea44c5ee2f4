package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddVideoActivityTest {
    private MySeatApiClient client;

    @Before
    public void signIn() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("admin@veltavo.example", "admin123");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }


    /** Opens the admin list of the given type and taps its first row, as the admin does to edit it. */
    private static Activity editFirst(String type, int rowId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminContentListActivity.class);
        intent.putExtra("type", type);
        AdminContentListActivity list = AppRun.start(intent);
        ListView view = list.findViewById(R.id.events_list_view);
        View row = view.getAdapter().getView(0, null, view);
        (rowId == 0 ? row : row.findViewById(rowId)).performClick();
        return AppRun.next(list);
    }

    @Test
    public void anEditedVideoTitleIsSavedToTheServer() throws Exception {
        Activity activity = editFirst("video", R.id.video_item_row);
        EditText title = activity.findViewById(R.id.video_title_et);
        assertEquals("Coach after the game", title.getText().toString());
        title.setText("Coach on the win");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(activity.isFinishing());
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

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.upload_a_video),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
