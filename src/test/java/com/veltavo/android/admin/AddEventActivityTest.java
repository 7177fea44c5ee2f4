/*
 * Covers the event form as an admin. A new concert, created from the type extra, must be saved and
 * appear in the server's concerts. An existing appearance must open with its title and refuse to
 * save once that title is cleared.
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
public class AddEventActivityTest extends AdminSession {
    @Test
    public void aNewConcertIsSavedToTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEventActivity.class);
        intent.putExtra("type", "concert");
        AddEventActivity activity = AppRun.start(intent);
        ((EditText) activity.findViewById(R.id.event_enter_title_et)).setText("Brass night");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();

        assertTrue(activity.isFinishing());
        // The new concert must appear in getConcerts(0) under the typed title.
        assertTrue(client.getConcerts(0).stream().anyMatch(c -> "Brass night".equals(c.getTitle())));
    }

    @Test
    public void anAppearanceOpensForEditingWithItsTitleAndATitleIsRequired() throws Exception {
        Activity activity = editFirst("appearance", R.id.event_row_layout);
        EditText title = activity.findViewById(R.id.event_enter_title_et);
        assertEquals("Players at the mall", title.getText().toString());

        // With an empty title, save must keep the activity open and leave the first appearance's
        // stored title unchanged on the server.
        title.setText("");
        shadowOf(activity).clickMenuItem(R.id.save);
        AppRun.settle();
        assertFalse(activity.isFinishing());
        assertEquals("Players at the mall", client.getAppearances(0).get(0).getTitle());
    }
}
