package com.veltavo.android.media;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.veltavo.android.AppRun;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeredithVideoListActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theDarkThemesVideoListOpensAVideosDetails() {
        // As the More menu's "videos" item starts it in the dark theme.
        Activity list = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), MeredithVideoListActivity.class));
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("Coach after the game"));
        ListView videos = list.findViewById(R.id.video_list);
        View card = videos.getAdapter().getView(videos.getCount() - 1, null, videos);
        card.findViewById(R.id.comments_list).performClick();
        Activity details = AppRun.next(list);
        assertTrue(details instanceof MeredithVideoDetailsActivity);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Week 5 highlights"));
    }
}
