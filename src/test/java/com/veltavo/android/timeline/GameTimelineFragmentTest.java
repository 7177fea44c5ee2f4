package com.veltavo.android.timeline;

import static com.veltavo.android.timeline.TimelineTestSupport.find;
import static com.veltavo.android.timeline.TimelineTestSupport.postMessages;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.veltavo.android.AppRun;
import com.veltavo.android.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gherbo://events?id=41"))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        FragmentActivity main = AppRun.start(link);
        TimelineTestSupport.passSplash();
        FragmentActivity event = (FragmentActivity) AppRun.next(main);
        assertTrue(String.valueOf(event), event instanceof EventActivity);

        List<String> shown = postMessages(find(event, PaddedTimelineFragment.class).getItems());
        assertTrue(shown.toString(), shown.contains("Loud in here!"));
        assertTrue(shown.toString(), !shown.contains("What a finish last week!"));
    }
}
