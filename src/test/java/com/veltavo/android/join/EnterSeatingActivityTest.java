/*
 * Logs in and fetches event 41 before every test, then opens the seating screen for that event.
 * One test waits for the attendee list to fill, scrolls to its last row and looks for a fan's
 * name. The other fills the seating popup's three spinners and submits, then reads the user's game
 * status back through the client to confirm that section, row and seat were stored.
 */
package com.veltavo.android.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnterSeatingActivityTest {
    /**
     * Both fields are set in serve before each test; open passes event to the screen, and the
     * seating test reads the status for event's game.
     */
    private MySeatApiClient client;
    private Event event;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        event = client.fetchEvent(41);
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private EnterSeatingActivity open() {
        // As the event page's "attending" tab starts it for a fan not yet seated.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterSeatingActivity.class);
        intent.putExtra("event", (Parcelable) event);
        return AppRun.start(intent);
    }

    /**
     * Selects, in the given spinner of the popup, the entry equal to value. A missing value leaves
     * the selection unchanged, and with duplicate entries the last match wins because the loop
     * never stops early. The adapter's items must equal the String for the match to happen.
     */
    private static void choose(View popup, int spinner, String value) {
        Spinner s = popup.findViewById(spinner);
        SpinnerAdapter items = s.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (value.equals(items.getItem(i))) s.setSelection(i);
        }
    }

    @Test
    public void theFansAtTheGameAreListed() {
        EnterSeatingActivity a = open();
        // The list below the map shows one fan at a time on this screen; the user scrolls to the next.
        ListView list = a.findViewById(android.R.id.list);
        // Waits until the list holds more than one row, so the selection below moves to a later
        // row than the first.
        AppRun.until(() -> list.getCount() > 1);
        list.setSelection(list.getCount() - 1);
        AppRun.settle();
        assertTrue(AppRun.texts(a).toString(), AppRun.texts(a).contains("Riley Booth"));
    }

    @Test
    public void enteringASeatChecksTheFanIn() throws Exception {
        EnterSeatingActivity a = open();
        AppRun.until(() -> ((ListView) a.findViewById(android.R.id.list)).getCount() > 1);
        a.findViewById(R.id.btn_seating).performClick();
        // The seating form opens as a PopupWindow, so its views are found through the latest
        // popup's content view, not through the activity.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        choose(popup, R.id.spinner_section, "110");
        choose(popup, R.id.spinner_row, "4");
        choose(popup, R.id.spinner_seat, "9");
        popup.findViewById(R.id.btn_submit_seating).performClick();
        // Five rounds of settle run before the status is read back from the client, not one.
        for (int i = 0; i < 5; i++) AppRun.settle();

        com.veltavo.android.model.Status status = client.getUserGameStatus(client.getUserId(), event.getGame());
        assertEquals("110", status.getSection());
        assertEquals("4", status.getRow());
        assertEquals("9", status.getSeat());
    }
}
