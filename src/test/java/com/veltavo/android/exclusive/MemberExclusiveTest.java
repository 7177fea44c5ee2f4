package com.veltavo.android.exclusive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.veltavo.android.AppRun;
import com.veltavo.android.billing.PurchaseManager;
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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MemberExclusiveTest {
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
    public void anUnpaidMembershipLeavesTheGateShut() throws Exception {
        client.login("sam@veltavo.example", "sam12345");
        Fragment shown = membersTab();
        assertTrue(shown instanceof ExclusiveInfoFragment);

        shown.getView().findViewById(R.id.subscribe_monthly).performClick();
        AppRun.settle();

        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("unable to validate purchase")));
        assertFalse(client.getMembershipStatus().first);
        assertTrue(membersTab() instanceof ExclusiveInfoFragment);
    }
}
