/*
 * Checks that a notification switch keeps its state. It turns friend-request push on, lets the
 * save run, opens the screen again and waits for the loaded switch to show as on.
 */
package com.veltavo.android.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The More menu opens the screen with no user, so the settings are the device's. */
    private static CompoundButton friendRequestPush() {
        NotificationSettingsActivity screen = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), NotificationSettingsActivity.class));
        // Each settings row has its own push_toggle. Searching inside the friend_requests row
        // keeps the lookup from finding some other row's toggle first.
        return screen.findViewById(R.id.friend_requests).findViewById(R.id.push_toggle);
    }

    @Test
    public void aSwitchTurnedOnIsStillOnWhenTheScreenOpensAgain() {
        CompoundButton push = friendRequestPush();
        // The device starts with friend-request push off.
        assertFalse(push.isChecked());
        push.performClick();
        // Lets the save queued by the click run before the screen is opened again.
        AppRun.settle();

        CompoundButton again = friendRequestPush();
        // The load runs behind the save on the app's background queue; wait for it.
        AppRun.until(() -> again.isChecked());
        assertTrue(again.isChecked());
    }
}
