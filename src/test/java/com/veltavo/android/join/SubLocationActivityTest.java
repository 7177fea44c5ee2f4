/*
 * Takes its logged-in client from FanSession. Opens the seating screen for event 41, follows its
 * location button to the sub-location screen, picks a venue by name and confirms with the done
 * menu item. Then it checks that the user's memories now include one at that venue.
 */
package com.veltavo.android.join;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.android.FanSession;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.Venue;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubLocationActivityTest extends FanSession {
    @Test
    public void pickingAVenueSavesTheFansLocation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterSeatingActivity.class);
        intent.putExtra("event", (Parcelable) client.fetchEvent(41));
        EnterSeatingActivity seating = AppRun.start(intent);
        seating.findViewById(R.id.btn_location).performClick();
        SubLocationActivity a = AppRun.next(seating);
        assertTrue(AppRun.texts(a).toString(), AppRun.texts(a).contains("River Mall"));

        ListView list = a.findViewById(android.R.id.list);
        int row = 0;
        while (!"Riverside Hall".equals(((Venue) list.getItemAtPosition(row)).getName())) row++;
        // getChildAt indexes the views currently laid out, so passing the adapter position here
        // relies on the chosen row sitting at the same index on screen.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        shadowOf(a).clickMenuItem(R.id.done);
        AppRun.until(a::isFinishing);

        assertTrue(a.isFinishing());
        boolean saved = false;
        for (Memory m : client.getMemoriesForVenue(client.getCurrentUser(), null, null).first) {
            // The OR-assignment keeps saved true once any memory matches, and memories without a
            // venue are skipped before getName is called.
            saved |= m.getVenue() != null && "Riverside Hall".equals(m.getVenue().getName());
        }
        assertTrue(saved);
    }
}
