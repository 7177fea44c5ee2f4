/*
 * Checks the admin push screen for a video. Sending to all users and confirming the dialog must
 * stamp a push time on the video on the server. A fresh screen for that video must then disable
 * the send-to-all button.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
public class PushVideoActivityTest extends AdminSession {
    private PushVideoActivity open(long videoId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushVideoActivity.class);
        // The screen takes the whole video object fetched from the server as a parcelable extra,
        // not just its id. Each call refetches it, so the second open sees the updated video.
        intent.putExtra("video", (android.os.Parcelable) client.getVideo(videoId));
        return AppRun.start(intent);
    }

    @Test
    public void pushingToAllUsersSendsTheCampaignAndItCannotBeResent() throws Exception {
        PushVideoActivity activity = open(61);
        activity.findViewById(R.id.btn_send_all).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        // A non-null push time is the server's record that the campaign went out.
        assertTrue(client.getVideo(61).getPushNotificationDateTime() != null);

        // A new screen built from the refetched video must refuse a second send.
        assertFalse(open(61).findViewById(R.id.btn_send_all).isEnabled());
    }
}
