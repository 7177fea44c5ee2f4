/*
 * Logs in, picks an Instagram item from the timeline, and opens its details screen with the three
 * extras a card tap supplies. It then checks the post's text and that tapping the picture starts
 * the full-screen image screen with the expected image address. Every call goes through the client
 * returned by getInstance, after login.
 */
package com.veltavo.android.instagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;

import com.veltavo.android.AppRun;
import com.veltavo.android.media.ImageActivity;
import com.veltavo.android.model.InstagramImage;
import com.veltavo.android.model.TimelineItem;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstagramMediaDetailsActivityTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void anInstagramCardOpensThePostAndItsPictureOpensFullScreen() throws Exception {
        MySeatApiClient client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
        TimelineItem item = null;
        // Asks for the timeline items of team 0's current events. The loop keeps the last item
        // that has Instagram media, so if none has any, item stays null and the putExtra below
        // throws NullPointerException.
        for (TimelineItem i : client.getTimelineItems(client.getCurrentEvents(client.getTeam(0)).first, null, null, null, null, null, 50, 0, 0, false, false, null, null, false, true).first) {
            if (i.getInstagramMedia() != null) item = i;
        }

        // As InstagramTimelineHolder's tap on a card opens it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstagramMediaDetailsActivity.class);
        intent.putExtra("instagram_media", (Parcelable) item.getInstagramMedia());
        intent.putExtra("team", (Parcelable) client.getTeam(0));
        intent.putExtra("timeline_item", (Parcelable) item);
        InstagramMediaDetailsActivity details = AppRun.start(intent);
        assertTrue(AppRun.texts(details).toString(), AppRun.texts(details).contains("Warm-ups"));

        details.findViewById(R.id.user_img).performClick();
        // The shadow hands back the intent the click asked to start, so nothing is really launched
        // and the extras can be read directly.
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), opened.getComponent().getClassName());
        // The expected URL is the veltavo.server system property followed by the media path, so
        // the assertion fails if that property is not set for the run.
        assertEquals(System.getProperty("veltavo.server") + "/media.veltavo.example/ig112.jpg", ((InstagramImage) opened.getParcelableExtra("instagram_image")).getUrl());
    }
}
