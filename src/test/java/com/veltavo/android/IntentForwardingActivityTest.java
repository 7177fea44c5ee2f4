/*
 * Follows an opened friend-request push from the Airship receiver to the friends screen. The
 * receiver must start IntentForwardingActivity. Starting that forward leads to MainActivity,
 * which, after its splash, handles the push and opens FriendsActivity. Setup gives the
 * ActivityManager one app task holding a single activity.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.AirshipReceiver;
import com.veltavo.android.friend.FriendsActivity;
import com.veltavo.android.notifications.IntentReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IntentForwardingActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // Robolectric keeps no task for the app; a device has the one the opened push starts.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        // Only numActivities is set; the rest of the task info keeps its defaults.
        info.numActivities = 1;
        shadowOf(task).setTaskInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void anOpenedFriendRequestPushEndsOnTheFriendsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = new Intent(AirshipReceiver.ACTION_NOTIFICATION_OPENED);
        opened.putExtra("alert", "Jo Park sent you a friend request");
        // The target type and id are the extras that select where the push leads; notification_id
        // goes in as an int.
        opened.putExtra("target_type", "friend_request");
        opened.putExtra("target_id", "3");
        opened.putExtra("notification_id", 7);
        // Calling onReceive directly, rather than broadcasting, runs the receiver at once on the
        // test thread.
        new IntentReceiver().onReceive(app, opened);

        // getNextStartedActivity takes the first activity started through the application off its
        // queue, here the receiver's forward.
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(IntentForwardingActivity.class.getName(), forward.getComponent().getClassName());
        // The forwarding activity hands on to MainActivity, which next() returns.
        MainActivity main = AppRun.next(AppRun.start(forward));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the splash shows for 1.5 s before the push is handled
        AppRun.settle();
        // What MainActivity started after handling the push must be the friends screen.
        assertEquals(FriendsActivity.class, AppRun.next(main).getClass());
    }
}
