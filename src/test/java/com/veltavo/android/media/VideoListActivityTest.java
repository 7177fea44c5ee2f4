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
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // the host runs no provider of the manifest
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
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("Week 5 highlights"));

        list.findViewById(com.veltavo.gherbo.R.id.comments_list).performClick();
        Activity details = AppRun.next(list);
        assertTrue(details instanceof MeredithVideoDetailsActivity);
    }
}
