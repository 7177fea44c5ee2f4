/*
 * Drives the admin live screen through starting a stream and checks the result in the server's
 * live stream list. openLiveScreen grants camera and audio permissions and creates the publishing
 * service by hand. It registers that service's binder so the activity's bind request reaches it,
 * starts the activity, and then reports a preview surface to the service. Each test taps start,
 * settles, and looks up the stream whose publish name equals the activity's stream topic.
 */
package com.veltavo.android.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.View;

import com.veltavo.android.AppRun;
import com.veltavo.android.livestream.PublishLivestreamService;
import com.veltavo.android.model.LiveStream;
import com.veltavo.android.util.prefs.GameConfig;
import com.veltavo.ingame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminLiveStreamActivityTest extends AdminSession {
    /** The admin live screen, its publishing service bound as a device binds it. */
    private AdminLiveStreamActivity openLiveScreen() {
        // Both permissions are granted up front, as on a device where the user has already allowed
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // The host binds no services by itself, and its preview surface never becomes available.
        Intent serviceIntent = new Intent(RuntimeEnvironment.getApplication(), PublishLivestreamService.class);
        PublishLivestreamService service = Robolectric.buildService(PublishLivestreamService.class, serviceIntent).create().get();
        // Maps the service intent to this instance's own binder, so the activity binds to the same
        // service object the test later hands a surface to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(RuntimeEnvironment.getApplication(), PublishLivestreamService.class), service.onBind(serviceIntent));
        AdminLiveStreamActivity activity = AppRun.start(new Intent(RuntimeEnvironment.getApplication(), AdminLiveStreamActivity.class));
        // The surface is reported only after the activity has started and bound, with 480 by 800
        // passed as the preview's width and height.
        service.onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 800);
        return activity;
    }

    @Test
    public void goingLiveRegistersTheStream() throws Exception {
        AdminLiveStreamActivity activity = openLiveScreen();
        activity.findViewById(R.id.btnStart).performClick();
        AppRun.settle();

        // The after-start buttons becoming visible is the screen's own sign that start went
        // through.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.afterStartButtons).getVisibility());
        // The stream is matched by publish name against the activity's topic, so other live
        // streams on the server don't affect the result.
        List<LiveStream> live = client.getLiveStreams(GameConfig.getVersionCode(activity), false);
        assertTrue(live.stream().anyMatch(s -> s.isLive() && activity.getStreamTopic().equals(s.getPublishName())));
    }

    @Test
    public void turningCommentsOffBeforeStartCreatesAStreamWithoutComments() throws Exception {
        AdminLiveStreamActivity activity = openLiveScreen();
        // One click flips the comments switch before start, so the stream created for this topic
        // must have comments disabled.
        activity.findViewById(R.id.switchCommentsEnabledPrior).performClick();
        activity.findViewById(R.id.btnStart).performClick();
        AppRun.settle();

        List<LiveStream> live = client.getLiveStreams(GameConfig.getVersionCode(activity), false);
        // findFirst().get() throws if no stream with this topic exists, so a stream that was never
        // created fails the test as well.
        assertFalse(live.stream().filter(s -> activity.getStreamTopic().equals(s.getPublishName())).findFirst().get().isCommentsEnabled());
    }
}
