/*
 * Checks that the social linking screen, opened in an admin session, tells the admin that no
 * Instagram account is linked.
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
public class SocialLinkingActivityTest extends AdminSession {
    @Test
    public void showsThatTheTeamHasNoInstagramLinked() {
        SocialLinkingActivity activity = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), SocialLinkingActivity.class));
        // The expected text is taken from resources, so the test follows the current wording. On
        // failure the message lists every text on the screen.
        assertTrue(AppRun.texts(activity).toString(),
                AppRun.texts(activity).contains(activity.getString(R.string.instagram_not_linked)));
    }
}
