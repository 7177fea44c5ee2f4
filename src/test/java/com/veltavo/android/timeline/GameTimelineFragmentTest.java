/*
 * Checks an event page's social feed. A deep link through MainActivity must land on EventActivity,
 * whose padded timeline holds the event's own posts and leaves out another one. A second test, on
 * a phone-sized screen, scrolls the feed to both ends so cards are recycled. It then finds the
 * tweet card by its text and checks that tapping it opens the tweet's details. Both tests must
 * pass the splash before the link is handled.
 */
package com.veltavo.android.timeline;

import static com.veltavo.android.timeline.TimelineTestSupport.find;
import static com.veltavo.android.timeline.TimelineTestSupport.postMessages;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;
import com.veltavo.android.twitter.TweetDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** An event page's social feed (the social tab of GameTimelineFragment). */
@RunWith(RobolectricTestRunner.class)
public class GameTimelineFragmentTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void anEventsSocialTabShowsThePostsFromThatEvent() {
        // Explicit class plus a VIEW URI: MainActivity gets the link as a device would deliver it,
        // without relying on intent-filter resolution.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gherbo://events?id=41"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        FragmentActivity main = AppRun.start(link);
        TimelineTestSupport.passSplash();
        // The event page is started by MainActivity only after the splash ends, so passSplash must
        // come before next.
        FragmentActivity event = (FragmentActivity) AppRun.next(main);
        assertTrue(String.valueOf(event), event instanceof EventActivity);

        List<String> shown = postMessages(find(event, PaddedTimelineFragment.class).getItems());
        assertTrue(shown.toString(), shown.contains("Loud in here!"));
        // The negative check shows the feed is filtered to the linked event and does not list
        // every post.
        assertTrue(shown.toString(), !shown.contains("What a finish last week!"));
    }

    @Test
    @Config(qualifiers = "w360dp-h740dp") // a phone: the feed has room to scroll
    public void theSocialFeedScrollsToItsEndAndBackAndItsTweetCardOpensTheTweet() {
        Activity main = AppRun.start(AppRun.intentFor("gherbo://events/social?id=41"));
        TimelineTestSupport.passSplash();
        FragmentActivity event = (FragmentActivity) AppRun.follow(main);
        RecyclerView feed = find(event, PaddedTimelineFragment.class).recyclerView;

        // Cards scrolled out of view are recycled, the post cards among them.
        while (feed.canScrollVertically(1)) feed.scrollBy(0, 100);
        while (feed.canScrollVertically(-1)) feed.scrollBy(0, -100);

        View tweet = null;
        // Visits one adapter position at a time until the tweet's text is found. If no position
        // holds it, tweet stays null and performClick throws a NullPointerException.
        for (int position = 0; tweet == null && position < feed.getAdapter().getItemCount(); position++) {
            feed.scrollToPosition(position);
            // Settling after each scrollToPosition lets the list lay out and bind the new position
            // before withText searches its views.
            AppRun.settle();
            tweet = AppRun.withText(feed, "Touchdown Rams! 17-10 in the third.");
        }
        tweet.performClick();
        Activity details = AppRun.next(event);
        assertTrue(String.valueOf(details), details instanceof TweetDetailsActivity);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Touchdown Rams! 17-10 in the third."));
    }
}
