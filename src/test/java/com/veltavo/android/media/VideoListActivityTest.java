/*
 * Logs in and opens the video list. It checks that the list shows exactly two videos and that the
 * second row has the expected title, then taps that row's comments control and expects the details
 * screen for the same video.
 */
package com.veltavo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.veltavo.android.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theVideoListShowsTheTeamsVideosAndACardOpensItsDetails() throws Exception {
        com.veltavo.android.proxy.MySeatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("sam@veltavo.example", "sam12345");
        // As MainActivity opens it for the "videos" link.
        Activity list = AppRun.start(new android.content.Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class));
        assertTrue(list instanceof VideoListActivity);
        // Newest first: the members' interview shows on top, last week's highlights below it.
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("Coach after the game"));
        android.widget.ListView videos = list.findViewById(com.veltavo.gherbo.R.id.video_list);
        assertEquals(2, videos.getCount());
        // getView(1, null, videos) asks the adapter for a fresh view of the second row instead of
        // reading a laid-out child, so no layout pass is needed.
        android.view.View card = videos.getAdapter().getView(1, null, videos);
        assertEquals("Week 5 highlights", ((android.widget.TextView) card.findViewById(com.veltavo.gherbo.R.id.video_title)).getText().toString());

        // The row built here is clicked directly, and the activity it asked to start is taken with
        // AppRun.next.
        card.findViewById(com.veltavo.gherbo.R.id.comments_list).performClick();
        Activity details = AppRun.next(list);
        assertTrue(details instanceof MeredithVideoDetailsActivity);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Week 5 highlights"));
    }
}
