/*
 * Checks the label editor: saving whitespace keeps the screen open, while saving real text
 * finishes it. It returns the text under the same action_label key the screen was started with.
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
public class SetTargetTextActivityTest extends AdminSession {
    @Test
    public void theLabelGoesBackAndABlankOneIsRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetTargetTextActivity.class);
        intent.putExtra("action_label", "Buy tickets");
        SetTargetTextActivity activity = AppRun.start(intent);
        EditText label = activity.findViewById(R.id.target_text);
        // A single space is the blank case; the save must be refused, which shows as the activity
        // not finishing.
        label.setText(" ");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertFalse(activity.isFinishing());

        label.setText("Get seats");
        shadowOf(activity).clickMenuItem(R.id.save);
        assertTrue(activity.isFinishing());
        // The result intent carries the new text under the same extra key, so the caller reads the
        // label back from where it sent it.
        assertEquals("Get seats", shadowOf(activity).getResultIntent().getStringExtra("action_label"));
    }
}
