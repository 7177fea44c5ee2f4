/*
 * As an admin, opens the first promotion, checks its loaded name, renames it and saves. It then
 * checks that the activity finished and that the server's list of promotions holds the new name.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AddEditPromotionActivityTest extends AdminSession {
    @Test
    public void anEditedPromotionIsSavedToTheServer() throws Exception {
        Activity activity = editFirst("promotions", 0);
        EditText name = activity.findViewById(R.id.editName);
        assertEquals("Signed ball", name.getText().toString());
        name.setText("Signed game ball");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        // If the activity did not finish, the failure message carries the latest dialog's text, or
        // an empty string when no dialog was shown.
        assertTrue(shown == null ? "" : String.valueOf(shadowOf(shown).getMessage()), activity.isFinishing());
        assertTrue(client.getTeamPromotions(0).stream().anyMatch(p -> "Signed game ball".equals(p.getName())));
    }
}
