/*
 * Builds the section screen's intent the way the stadium map's pin box does. The intent carries
 * the event's users grouped by section plus the chosen section. The test checks that only fans in
 * that section appear. The user map comes from the server for one event before the screen starts,
 * so the screen itself makes no fetch for it.
 */
package com.veltavo.android.stadium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.proxy.MySeatApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StadiumSectionActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
        // The host runs no ContentProvider of the manifest; Picasso takes its context from its own.
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void aSectionShowsOnlyTheFansSeatedInIt() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        Event event = client.fetchEvent(41);
        // The stadium map's pin box passes the users it loaded, by section.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StadiumSectionActivity.class);
        // fetchEventUsers returns a pair; .first is the map from a section name to the users
        // seated there.
        java.util.Map<String, List<com.veltavo.android.model.User>> users = client.fetchEventUsers(event).first;
        // Adds the "current" key with an empty list. The screen then finds the key present without
        // any signed-in fan being counted in section 101.
        users.put("current", new java.util.ArrayList<>()); // as the stadium map adds the signed-in fan
        // The map goes in as a Serializable extra, so the map object returned by the client must
        // itself be Serializable or putExtra would fail.
        intent.putExtra("user_map", (Serializable) users);
        intent.putExtra("section", "101");
        List<String> texts = AppRun.texts(AppRun.start(intent));
        assertTrue(texts.toString(), texts.contains("Jo Park"));
        // The negative check shows the screen filters by the section extra instead of listing
        // every user in the map.
        assertFalse(texts.contains("Riley Booth"));
    }
}
