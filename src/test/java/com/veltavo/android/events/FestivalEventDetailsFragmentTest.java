/*
 * Checks the favourite switch on a festival event's page. A signed-in fan's check favourites event
 * 46 on the server. A guest instead gets a sign-in dialog, the switch falls back to unchecked, and
 * nothing is stored. The page is opened directly with the fetched event and type 1, the way the
 * festival schedule opens it.
 */
package com.veltavo.android.events;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.CompoundButton;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class FestivalEventDetailsFragmentTest {
    /**
     * Set in serve once serving has started; whether a test logs in on it decides whether the page
     * takes the signed-in path or the guest path.
     */
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The festival schedule's row opens the event page this way (ScheduleItemViewHolder). */
    private Activity openFestivalEvent() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        intent.putExtra("active_event", (Parcelable) client.fetchEvent(46));
        intent.putExtra("type", 1);
        return AppRun.start(intent);
    }

    @Test
    public void theSwitchFavouritesTheEventOnTheServer() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        Activity page = openFestivalEvent();
        assertTrue(AppRun.texts(page).toString(), AppRun.texts(page).contains("Food, music and the team."));

        ((CompoundButton) page.findViewById(R.id.add_favourite)).setChecked(true);
        AppRun.settle();

        assertTrue(client.fetchEvent(46).isHasFavourited());
    }

    @Test
    public void aGuestIsAskedToSignInAndNothingIsFavourited() throws Exception {
        Activity page = openFestivalEvent();

        ((CompoundButton) page.findViewById(R.id.add_favourite)).setChecked(true);
        AppRun.settle();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((CompoundButton) page.findViewById(R.id.add_favourite)).isChecked());
        // Signing in only after the attempt lets the test read the fan's favourite flag and
        // confirm the guest tap stored nothing.
        client.login("sam@veltavo.example", "sam12345");
        assertFalse(client.fetchEvent(46).isHasFavourited());
    }
}
