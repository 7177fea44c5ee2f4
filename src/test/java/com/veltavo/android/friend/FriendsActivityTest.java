/*
 * Checks that accepting a pending friend request on the friends screen makes that user a friend on
 * the server. The screen is started for the signed-in fan's own id, and the test waits for the
 * pending user's row. It taps that row's accept button and waits until the latest dialog is no
 * longer showing before querying the fan's friends.
 */
package com.veltavo.android.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.android.model.User;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest extends FanSession {
    @Test
    @Config(qualifiers = "h1000dp") // the friends' rows below the pending one in view
    public void acceptingAPendingRequestMakesAFriend() throws Exception {
        // As the More menu's "friends" item starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsActivity.class);
        intent.putExtra("user_id", client.getUserId());
        FriendsActivity a = AppRun.start(intent);
        AppRun.until(() -> AppRun.texts(a).contains("Riley Booth"));
        assertTrue(AppRun.texts(a).toString(), AppRun.texts(a).contains("Jo Park"));

        ListView list = a.findViewById(R.id.list);
        View riley = null;
        // Only laid-out children are searched, which is why the taller screen is configured: the
        // row must be on screen to be found by its name.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.lbl_name);
            if (name != null && "Riley Booth".contentEquals(name.getText())) riley = list.getChildAt(i);
        }
        riley.findViewById(R.id.accept_btn).performClick();
        AppRun.until(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        String relationship = null;
        for (User u : client.getUsers(client.getUserId(), "friends", true)) {
            // The relationship is read for user 4. It stays null if that user isn't in the friends
            // list, which fails the assert.
            if (u.getId() == 4) relationship = u.getRelationship();
        }
        assertEquals("friend", relationship);
    }
}
