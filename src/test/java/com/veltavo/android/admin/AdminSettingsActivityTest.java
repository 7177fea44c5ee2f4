/*
 * Checks that the admin settings screen keeps an edited connect URL after the user backs out. It
 * also checks that the reset button brings back the value shown on first open.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.ingame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdminSettingsActivityTest {
    private static AdminSettingsActivity open() {
        return AppRun.start(new Intent(RuntimeEnvironment.getApplication(), AdminSettingsActivity.class));
    }

    private static String url(AdminSettingsActivity activity) {
        return ((EditText) activity.findViewById(R.id.esksConnectUrl)).getText().toString();
    }

    @Test
    public void anEditedUrlIsKeptOnBackAndResetRestoresTheDefault() {
        AdminSettingsActivity activity = open();
        // The value shown on first open is taken as the default that reset must restore.
        String standard = url(activity);
        ((EditText) activity.findViewById(R.id.esksConnectUrl)).setText("https://connect.veltavo.example/");
        // Back is the step that must keep the edit; the second instance reads it back.
        activity.onBackPressed();

        AdminSettingsActivity again = open();
        assertEquals("https://connect.veltavo.example/", url(again));
        again.findViewById(R.id.btnReset).performClick();
        assertEquals(standard, url(again));
        // Also requires the first-open value to be non-empty, so the reset check compares against
        // real text.
        assertNotEquals("", standard);
    }
}
