/*
 * Checks what the members tab shows depending on membership. A member gets the members timeline,
 * which can be scrolled until a track item appears. A fan without a paid membership sees
 * ExclusiveInfoFragment, and a monthly subscribe attempt that cannot be validated leaves them
 * there. membersTab opens the tab in FragmentWrapperActivity and returns the fragment placed in
 * its member_exclusive_container. Billing is created in setup because the tab expects it, as
 * MainActivity would have done.
 */
package com.veltavo.android.exclusive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.billing.PurchaseManager;
import com.veltavo.android.holders.TrackTimelineHolder;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.NoHeaderTimelineFragment;
import com.veltavo.android.ui.FragmentWrapperActivity;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MemberExclusiveTest {
    /**
     * Set once serving starts. Each test signs in on it before opening the tab, since the sign-in
     * decides which fragment the tab shows.
     */
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        // MainActivity sets up billing before any tab shows.
        PurchaseManager.create(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** The members tab as the members link opens it in a wrapper. */
    private Fragment membersTab() {
        FragmentWrapperActivity wrapper = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), FragmentWrapperActivity.class)
                .putExtra("fragment_type", "members"));
        // The wrapper's first fragment is the members tab. What it shows is its child in
        // member_exclusive_container, which is the fragment the tests check.
        Fragment tab = wrapper.getSupportFragmentManager().getFragments().get(0);
        return tab.getChildFragmentManager().findFragmentById(R.id.member_exclusive_container);
    }

    @Test
    public void aMemberSeesTheMembersTimeline() throws Exception {
        client.login("admin@veltavo.example", "admin123");
        AppRun.settle(); // the membership comes in the background
        assertTrue(membersTab() instanceof NoHeaderTimelineFragment);
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    public void aMemberScrollsTheMembersTimelinePastItsTrack() throws Exception {
        client.login("admin@veltavo.example", "admin123");
        // The members link, with the app open, shows the members tab in a wrapper for the active event.
        MainActivity main = AppRun.start(AppRun.intentFor(null));
        FragmentWrapperActivity wrapper = AppRun.start(new Intent(main, FragmentWrapperActivity.class)
                .putExtra("active_event", (Parcelable) main.getActiveEvent()).putExtra("fragment_type", "members"));
        RecyclerView feed = wrapper.findViewById(R.id.timeline_items);
        boolean trackShown = false;
        // Scrolls to every position and, after each settle, inspects every child on screen, since
        // a holder exists only while its row is laid out. The flag stays true once any
        // TrackTimelineHolder has been seen.
        for (int position = 0; position < feed.getAdapter().getItemCount(); position++) {
            feed.scrollToPosition(position);
            AppRun.settle();
            for (int i = 0; i < feed.getChildCount(); i++) {
                trackShown |= feed.getChildViewHolder(feed.getChildAt(i)) instanceof TrackTimelineHolder;
            }
        }
        assertTrue(trackShown);
    }

    @Test
    public void anUnpaidMembershipLeavesTheGateShut() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        Fragment shown = membersTab();
        assertTrue(shown instanceof ExclusiveInfoFragment);

        // The subscribe tap goes through billing, and the failed validation is visible only in the
        // log, so the test looks for that message.
        shown.getView().findViewById(R.id.subscribe_monthly).performClick();
        AppRun.settle();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unable to validate purchase")));
        // The first value of the status pair must stay false after the failed attempt.
        assertFalse(client.getMembershipStatus().first);
        // Opening the tab again checks that the gate stays shut from a fresh start too.
        assertTrue(membersTab() instanceof ExclusiveInfoFragment);
    }
}
