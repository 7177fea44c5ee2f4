/*
 * Runs signed in through FanSession, which provides client. Opening the inbox lists the user's
 * notifications and marks the first one read on the server. Clicking that row opens the memory
 * screen for target 91. A push-open broadcast passed to IntentReceiver leads through the
 * activities it starts and also marks the notification read.
 */
package com.veltavo.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.urbanairship.AirshipReceiver;
import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsActivityTest extends FanSession {
    @Test
    public void theInboxShowsTheUsersNotificationsMarksThemReadAndOpensOne() throws Exception {
        NotificationsActivity inbox = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), NotificationsActivity.class));

        assertTrue(AppRun.texts(inbox).contains("Jo Park commented on your post"));
        // Just opening the inbox is enough for the first notification to be marked read on the
        // server.
        assertTrue(client.getNotifications(2, null, 20).get(0).isRead());

        ListView list = inbox.findViewById(R.id.list);
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(MemoryTransitionActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail visibly instead of matching by chance.
        assertEquals(91, opened.getLongExtra("target_id", -1));
    }

    @Test
    public void openingAPushMarksItsNotificationReadOnTheServer() throws Exception {
        Intent opened = new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED);
        opened.putExtra("alert", "Jo Park commented on your post");
        opened.putExtra("target_type", "post_comment");
        // In the push extras the target id is a string, while the inbox passes it on as a long.
        opened.putExtra("target_id", "91");
        opened.putExtra("notification_id", 271L);
        new IntentReceiver().onReceive(RuntimeEnvironment.getApplication(), opened);
        // The receiver starts an activity, the test starts that one too, and then it follows one
        // more hop to reach the screen that handles the notification.
        AppRun.next(AppRun.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));

        assertTrue(client.getNotifications(2, null, 20).get(0).isRead());
    }
}
