/*
 * Checks the admin content list screen against the served data. Each list type, passed as the
 * "type" extra, must show a title the server holds for it. The delete flow must remove the first
 * appearance both from the server and from the screen. The admin sign-in and the shared client
 * come from AdminSession.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminContentListActivityTest extends AdminSession {
    /**
     * Builds the list screen's launch intent with the given type string and starts it through
     * AppRun, so every case gets a freshly started activity.
     */
    private static AdminContentListActivity open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminContentListActivity.class);
        intent.putExtra("type", type);
        return AppRun.start(intent);
    }

    @Test
    public void eachListShowsTheServersContent() {
        // Each pair is a list type and a title that type's list must show. A failing case reports
        // its type and every text on the screen.
        String[][] cases = {{"appearance", "Players at the mall"}, {"concert", "Drumline Live"},
                {"video", "Coach after the game"}, {"carousel", "Home opener"},
                {"sponsored_post", "Half-price hot dogs at Gate 3 tonight!"},
                {"push_notifications", "Kick-off in one hour!"}, {"promotions", "Signed ball"}};
        for (String[] c : cases) {
            AdminContentListActivity activity = open(c[0]);
            assertTrue(c[0] + ": " + AppRun.texts(activity), AppRun.texts(activity).contains(c[1]));
        }
    }

    @Test
    public void deletingASelectedAppearanceRemovesItFromTheServer() throws Exception {
        AdminContentListActivity activity = open("appearance");
        // The steps run in the order an admin follows: the delete item, then row 0's layout, then
        // delete_text, then the latest dialog's positive button. The asserts run only after
        // AppRun.settle, so the request has had its chance to finish.
        shadowOf(activity).clickMenuItem(R.id.delete);
        ListView list = activity.findViewById(R.id.events_list_view);
        list.getAdapter().getView(0, null, list).findViewById(R.id.event_row_layout).performClick();
        shadowOf(activity).clickMenuItem(R.id.delete_text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // An empty page 0 means nothing is left on the first page, so the check relies on the
        // first row being the only appearance there.
        assertTrue(client.getAppearances(0).isEmpty());
        assertFalse(AppRun.texts(activity).contains("Players at the mall"));
    }
}
