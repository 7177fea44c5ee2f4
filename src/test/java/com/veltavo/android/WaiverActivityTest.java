/*
 * Signs the waiver as a fan with one added minor. It checks three things: the server's copy of the
 * user ends with the minor's name after a separator, the accepted view is visible, and exactly one
 * minor row exists.
 */
package com.veltavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaiverActivityTest extends FanSession {
    @Test
    public void signingTheWaiverWithAMinorIsKeptOnTheServerAndShownOnce() throws Exception {
        WaiverActivity waiver = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), WaiverActivity.class));
        waiver.findViewById(R.id.btn_add_minor).performClick();
        AppRun.settle(); // a user's next tap comes after the button's debounce
        // The newly added minor row is taken to be the container's last child.
        ViewGroup minors = waiver.findViewById(R.id.container_add_minor);
        ((EditText) minors.getChildAt(minors.getChildCount() - 1).findViewById(R.id.minor_name_box)).setText("Casey Rivers");
        waiver.findViewById(R.id.btn_agree).performClick();
        // Agreement completes asynchronously, so the test waits until the accepted view is
        // visible.
        AppRun.until(() -> waiver.findViewById(R.id.accepted_box).getVisibility() == View.VISIBLE);

        // loadCurrentUser(true) is used to read the waiver as the server stored it; the value must
        // end with | followed by the minor's name.
        assertTrue(client.loadCurrentUser(true).getGcWaiver().endsWith("|Casey Rivers"));
        assertEquals(View.VISIBLE, waiver.findViewById(R.id.accepted_box).getVisibility());
        // Only children that contain a name box count as minor rows, so other children of the
        // container don't change the count; one row means the add tap added a single row.
        int rows = 0;
        for (int i = 0; i < minors.getChildCount(); i++) {
            if (minors.getChildAt(i).findViewById(R.id.minor_name_box) != null) rows++;
        }
        assertEquals(1, rows);
    }
}
