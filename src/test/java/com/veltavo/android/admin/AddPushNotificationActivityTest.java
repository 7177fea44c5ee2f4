/*
 * As an admin, composes a push notification, confirms sending it to the audience in a dialog, and
 * checks that the server stored it with a campaign that has an execution time. A notification that
 * was already sent must open with its message and with the send button disabled.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddPushNotificationActivityTest extends AdminSession {
    @Test
    public void aNewNotificationSentToAllUsersIsSavedAndItsCampaignRuns() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPushNotificationActivity.class);
        intent.putExtra("type", "push_notifications");
        intent.putExtra("team", (android.os.Parcelable) client.getTeam(0));
        Activity activity = AppRun.start(intent);
        ((EditText) activity.findViewById(R.id.message)).setText("Gates open at six");
        // The send button opens a dialog; its positive button confirms, and settle then lets the
        // save and the campaign finish.
        activity.findViewById(R.id.mBtnSendPushAudience).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // A non-null execution time on the campaign shows that the campaign ran, not just that the
        // notification was stored.
        assertTrue(client.getPushNotifications(0).stream().anyMatch(n -> "Gates open at six".equals(n.getMessage())
                && n.getPushCampaign() != null && n.getPushCampaign().getExecutedDatetime() != null));
    }

    @Test
    public void aSentNotificationOpensReadOnly() {
        Activity activity = editFirst("push_notifications", 0);
        assertTrue(AppRun.texts(activity).toString(), AppRun.texts(activity).contains("Kick-off in one hour!"));
        assertFalse(activity.findViewById(R.id.mBtnSendPushAudience).isEnabled());
    }
}
