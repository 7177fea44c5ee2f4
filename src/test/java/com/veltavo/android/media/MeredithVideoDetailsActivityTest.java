package com.veltavo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcelable;
import android.widget.EditText;

import com.veltavo.android.AppRun;
import com.veltavo.android.exclusive.ExclusiveInfoActivity;
import com.veltavo.android.model.Comment;
import com.veltavo.android.model.Video;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.gherbo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeredithVideoDetailsActivityTest {
    private MySeatApiClient client;

    @Before
    public void serve() throws Exception {
        AppRun.serve();
        client = MySeatApiClient.getInstance(RuntimeEnvironment.getApplication());
        client.login("sam@veltavo.example", "sam12345");
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    /** As a video card (VideoTimelineHolder) opens it. */
    private MeredithVideoDetailsActivity open(long id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MeredithVideoDetailsActivity.class);
        intent.putExtra("video", (Parcelable) client.getVideoWithComments(id, 25));
        intent.putExtra("team", (Parcelable) client.getTeam(0));
        intent.putExtra("focus_comment", false);
        return AppRun.start(intent);
    }


    @Test
    public void aMembersOnlyVideoSendsANonMemberToTheSubscribeScreen() throws Exception {
        MeredithVideoDetailsActivity details = open(62);
        details.findViewById(R.id.play).performClick();
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ExclusiveInfoActivity.class.getName(), next.getComponent().getClassName());
    }
}
