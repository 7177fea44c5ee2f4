/*
 * Opens the first sponsored post as an admin, checks its loaded message, replaces the text and
 * saves. It then expects the activity to finish and the server's first sponsored post to carry the
 * new text.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddSponsoredPostActivityTest extends AdminSession {
    @Test
    public void anEditedSponsoredPostIsSavedToTheServer() throws Exception {
        Activity activity = editFirst("sponsored_post", 0);
        EditText message = activity.findViewById(R.id.message);
        assertEquals("Half-price hot dogs at Gate 3 tonight!", message.getText().toString());
        message.setText("Two-for-one hot dogs at Gate 3!");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(activity.isFinishing());
        // Index 0 is checked, so the edited post has to remain first in the server's list.
        assertEquals("Two-for-one hot dogs at Gate 3!", client.getSponsoredPosts(0).get(0).getMessage());
    }
}
