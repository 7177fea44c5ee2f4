/*
 * Finds one tweet in the signed-in fan's timeline and gives TwitterCore an active session. It
 * opens the tweet's details screen with the extras a card tap sends and checks the text. It then
 * taps retweet and like, and reads the tweet back through the Twitter API client to check what the
 * server now holds. The session is set before the screen opens, because the buttons act through
 * TwitterCore's current session.
 */
package com.veltavo.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcelable;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.o;
import com.veltavo.android.AppRun;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TweetDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
        // TwitterCore is a process-wide singleton, so the session set in the test is cleared
        // afterwards or it would carry into later tests.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @Test
    public void aTweetCardOpensTheTweetAndRetweetAndLikeReachTwitter() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        TimelineItem item = null;
        // Keeps the last item whose tweet has id 111. If there is none, item stays null and the
        // first putExtra below throws.
        for (TimelineItem i : client.getTimelineItems(client.getCurrentEvents(client.getTeam(0)).first, null, null, null, null, null, 50, 0, 0, false, false, null, null, false, true).first) {
            if (i.getTweet() != null && i.getTweet().getId() == 111) item = i;
        }
        // The token strings and user id only need to form a session for the buttons to use; the
        // test never reads them back.
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("t", "s"), 9001, "sam"));

        // As TweetViewHolder's tap on a card opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TweetDetailsActivity.class);
        intent.putExtra("tweet", (Parcelable) item.getTweet());
        intent.putExtra("team", (Parcelable) client.getTeam(0));
        intent.putExtra("timeline_item", (Parcelable) item);
        TweetDetailsActivity details = AppRun.start(intent);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Touchdown Rams! 17-10 in the third."));

        details.findViewById(R.id.btn_twitter_retweet).performClick();
        AppRun.settle();
        // The toast text shows the retweet request completed with success; settle lets its
        // callback run first.
        assertEquals("Successfully retweeted to Twitter", ShadowToast.getTextOfLatestToast());
        details.findViewById(R.id.btn_twitter_like).performClick();
        AppRun.settle();

        // Fetches the tweet again after both taps, so the checks below see the server's state
        // rather than the screen's. execute() runs the call synchronously, and get(0) takes the
        // single looked-up tweet.
        o held = TwitterCore.getInstance().getApiClient().getStatusesService().lookup("111", false, true, false).execute().body().get(0);
        assertTrue(held.w);
        assertEquals(1, held.v);
        assertTrue(held.g);
        assertEquals(1, held.f.intValue());
    }
}
