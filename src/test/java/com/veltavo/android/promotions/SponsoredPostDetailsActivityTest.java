/*
 * Publishes sponsored posts as an admin through the API client, then opens each one through its
 * deep link as a regular user and checks the details screen. publish signs in as admin and returns
 * the new post's id. open relaunches MainActivity with the link, signs in as the viewer, passes
 * the splash and returns the details screen. So every post is created by one account and viewed by
 * another. A members-only post must send that viewer to ExclusiveInfoActivity instead of showing
 * its text.
 */
package com.veltavo.android.promotions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.timeline.TimelineTestSupport;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.SponsoredPost;
import com.veltavo.android.proxy.MySeatApiClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SponsoredPostDetailsActivityTest {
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

    /** A post the team's admin publishes, as AddSponsoredPostActivity saves it. */
    private long publish(String message, boolean membersOnly) throws Exception {
        client.login("admin@veltavo.example", "admin123");
        // The end date is one day ahead (86 400 000 ms), so the post is still current when it is
        // opened. The last argument carries the members-only flag.
        SponsoredPost post = new SponsoredPost(0L, new ArrayList<>(), true, new Date(), "", "", 0, null, null, message,
                41L, null, new Date(System.currentTimeMillis() + 86400000L), "", 0, false, membersOnly);
        JSONObject created = client.saveSponsoredPost(post, null, "", "");
        AppRun.settle();
        // The reply may hold the id at its top level or inside a sponsored_post object. Both
        // shapes are accepted.
        return created.has("id") ? created.getLong("id") : created.getJSONObject("sponsored_post").getLong("id");
    }

    private Activity open(long id) throws Exception {
        // The link is aimed straight at MainActivity, so no forwarding activity is involved.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gherbo://sponsoredposts?id=" + id))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        Activity main = AppRun.start(link);
        // Signs in as the viewing user after the start and before the splash ends, so the details
        // screen loads as that user and not as the admin.
        client.login("sam@veltavo.example", "sam12345");
        TimelineTestSupport.passSplash();
        Activity shown = AppRun.next(main);
        assertTrue(String.valueOf(shown), shown instanceof SponsoredPostDetailsActivity);
        return shown;
    }

    @Test
    public void aSponsoredPostLinkShowsThePost() throws Exception {
        long id = publish("Half-price hot dogs at gate 4", false);
        assertEquals("Half-price hot dogs at gate 4", message(open(id)));
    }

    /** The text the post's message view draws (a FlowTextView, which is no TextView). */
    private static String message(Activity details) throws Exception {
        // Reads FlowTextView's private field text by reflection. String.valueOf turns a null value
        // into the string "null", so a missing message makes a comparison fail instead of
        // throwing.
        java.lang.reflect.Field text = uk.co.deanwild.flowtextview.FlowTextView.class.getDeclaredField("text");
        text.setAccessible(true);
        return String.valueOf(text.get(details.findViewById(com.veltavo.gherbo.R.id.sponsored_message)));
    }

    @Test
    public void aMembersOnlyPostSendsANonMemberToSubscribe() throws Exception {
        long id = publish("Members meet the team", true);
        Activity details = open(id);

        // The gated post's text must not be drawn for a user who is not a member.
        assertFalse("Members meet the team".equals(message(details)));
        Intent asked = shadowOf(details).getNextStartedActivity();
        assertEquals(ExclusiveInfoActivity.class.getName(), asked.getComponent().getClassName());
    }
}
