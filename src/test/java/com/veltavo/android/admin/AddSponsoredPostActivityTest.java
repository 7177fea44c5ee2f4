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
public class AddSponsoredPostActivityTest {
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
    public void anEditedSponsoredPostIsSavedToTheServer() throws Exception {
        Activity activity = editFirst("sponsored_post", 0);
        EditText message = activity.findViewById(R.id.message);
        assertEquals("Half-price hot dogs at Gate 3 tonight!", message.getText().toString());
        message.setText("Two-for-one hot dogs at Gate 3!");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(activity.isFinishing());
        assertEquals("Two-for-one hot dogs at Gate 3!", client.getSponsoredPosts(0).get(0).getMessage());
    }
}
