/*
 * Tests the home timeline. It checks that the current event's posts show, that a refresh brings in
 * a post saved after load, and that no item appears twice. It also checks that a load made while
 * the server is down offers a retry that works once the server is back. Finally it checks that the
 * friends-only preference hides strangers' posts and that paging the fans tab to its end keeps
 * every post once. home() opens the main screen through an empty link, passes the splash and finds
 * the fragment.
 */
package com.veltavo.android.timeline;

import static com.veltavo.android.timeline.TimelineTestSupport.find;
import static com.veltavo.android.timeline.TimelineTestSupport.postMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.veltavo.android.AppRun;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.gherbo.R;
import com.veltavo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/** The home timeline (timeline_type=tabbed): its posts, refresh, a failed load and the friends filter. */
@RunWith(RobolectricTestRunner.class)
public class TabbedTimelineFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    private TabbedTimelineFragment home() {
        // An empty link starts the app's default screen, which hosts the tabbed home timeline.
        FragmentActivity main = AppRun.start(AppRun.intentFor(""));
        TimelineTestSupport.passSplash();
        return find(main, TabbedTimelineFragment.class);
    }

    @Test
    public void homeShowsTheCurrentEventsPostsAndARefreshBringsNewOnes() throws Exception {
        TabbedTimelineFragment home = home();
        assertTrue(postMessages(home.getItems()).toString(), postMessages(home.getItems()).contains("Loud in here!"));

        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        // Signs in as another fan, so the new post comes from someone other than the viewer.
        client.login("jo@veltavo.example", "jo123456");
        Memory post = new Memory();
        Event event = new Event();
        event.setId(41);
        post.setEvent(event);
        post.setMessage("Second half starting");
        post.setDatetime(new Date());
        post.setPictures(new ArrayList<>());
        // The post is saved on the server after the home list has loaded. It can only reach the
        // list through the refresh below.
        client.saveMemory(post, "public", false, null);

        home.loadPendingMemories(); // what pull-to-refresh calls
        AppRun.settle();
        assertTrue(postMessages(home.getItems()).toString(), postMessages(home.getItems()).contains("Second half starting"));
    }

    @Test
    public void homeHoldsEachItemOnce() throws Exception {
        // The two requests that the home page merges: its fans' posts and the team's own items.
        List<String> shown = new ArrayList<>();
        // Keys combine type and id, since items of different types may share an id. Equal set and
        // list sizes mean no key repeats; for example, three items with one repeat give a set of 2
        // and a list of 3.
        for (TimelineItem item : home().getItems()) shown.add(item.getType() + " " + item.getId());
        assertEquals(shown.toString(), new HashSet<>(shown).size(), shown.size());
    }

    @Test
    public void aFailedLoadOffersRetryWhichLoadsOnceTheServerAnswers() throws Exception {
        FragmentActivity host = AppRun.start(AppRun.intentFor(""));
        // Keeps the text after the last colon, so a server value ending in ":8123" gives 8123. The
        // same port is reused below so the app's configured address still reaches the restarted
        // server.
        int port = Integer.parseInt(System.getProperty("veltavo.server").replaceAll(".*:", ""));
        StubServer.stop();
        // A home tab as MainActivity adds it, its first load made while the server is down.
        TabbedTimelineFragment home = new TabbedTimelineFragment();
        // Copies the existing home fragment's arguments into a new Bundle, so the second fragment
        // is set up the same way without sharing the first one's Bundle.
        home.setArguments(new android.os.Bundle(find(host, TabbedTimelineFragment.class).getArguments()));
        // commitNow adds the fragment at once, so getView is not null when the retry button is
        // looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        AppRun.settle();
        View retry = home.getView().findViewById(R.id.btn_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        StubServer.start(port);
        // The retry only succeeds because the server was restarted first; clicking before start
        // would fail again.
        retry.performClick();
        AppRun.settle();
        assertFalse(home.getItems().isEmpty());
    }

    @Test
    public void theFriendsOnlyFilterLeavesOutStrangersPosts() throws Exception {
        // What the menu's "friends" filter tab stores.
        PrefsStore.putBoolean(RuntimeEnvironment.getApplication(), "filter_only_friends", true);
        FragmentActivity main = AppRun.start(AppRun.intentFor(""));
        // The login comes after start but before the splash passes, so the refreshed home list is
        // loaded for this fan.
        MySeatApiClient.getInstance(main).login("riley@veltavo.example", "riley123");
        TimelineTestSupport.passSplash();
        TabbedTimelineFragment home = find(main, TabbedTimelineFragment.class);
        home.loadPendingMemories();
        AppRun.settle();

        List<String> shown = postMessages(home.getItems());
        assertFalse(shown.toString(), shown.contains("Loud in here!"));
        assertFalse(shown.toString(), shown.contains("Great seats tonight"));
    }

    @Test
    public void pagingTheFansTabToItsEndShowsEveryPostOnce() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("jo@veltavo.example", "jo123456");
        for (int i = 1; i <= 60; i++) {
            Memory post = new Memory();
            post.setMessage("Paging post " + i);
            post.setPictures(new ArrayList<>());
            client.saveMemory(post, "public", false, null);
        }
        TabbedTimelineFragment home = home();
        RecyclerView list = home.getView().findViewById(R.id.recycler);
        ((TabLayout) list.findViewById(R.id.tabs)).getTabAt(1).select(); // Fans
        // The first page holds 50 of the posts; scrolled to its end until no page adds more.
        for (int size = -1; size != home.getItems().size(); ) {
            size = home.getItems().size();
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            AppRun.settle();
        }
        // Finding the first saved post shows that paging went past the first page; the set check
        // then shows the appended pages repeated no item.
        assertTrue(postMessages(home.getItems()).toString(), postMessages(home.getItems()).contains("Paging post 1"));
        List<String> shown = new ArrayList<>();
        for (TimelineItem item : home.getItems()) shown.add(item.getType() + " " + item.getId());
        assertEquals(shown.toString(), new HashSet<>(shown).size(), shown.size());
    }
}
