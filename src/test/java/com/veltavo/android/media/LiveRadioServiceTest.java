/*
 * Checks that the radio service is declared, then gives Robolectric's media player a known stream
 * at the radio URL so it can prepare. It starts the service directly and expects one playing
 * broadcast, then expects playback to stop on destroy. Order matters: the media info and the
 * receiver must be registered before the service starts, or the start finds no media and the
 * broadcast goes unheard.
 */
package com.veltavo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltavo.android.AppRun;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.GameConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The event page's radio button starts this service; the button shows only on a primary game
 * timeline, which this build's tabbed home does not host, so the service is started as the button does.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioServiceTest {
    @Before
    public void serve() throws Exception {
        AppRun.serve();
    }

    @After
    public void stop() {
        AppRun.stopServing();
    }

    @Test
    public void theRadioPlaysTheTeamsStreamUntilStopped() {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getPackageManager().resolveService(new Intent(app, LiveRadioService.class), 0));
        // The radio URL is requested with the app's version code as a string, and the media info
        // below is keyed by exactly this URL, so the two must agree.
        String url = MySeatApiClient.getInstance(app).getRadioUrl(String.valueOf(GameConfig.getVersionCode(app)));
        // MediaInfo(60000, 0) gives the stream a duration of 60000 ms and a preparation delay of 0
        // ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<Intent> playing = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                playing.add(intent);
            }
        }, new IntentFilter("live_radio_service_playing"));

        // startCommand(0, 1) passes flags 0 and start id 1 after create, the order the system uses
        // for a started service.
        ServiceController<LiveRadioService> radio = Robolectric.buildService(LiveRadioService.class).create().startCommand(0, 1);
        AppRun.settle();
        assertTrue(LiveRadioService.isPlaying());
        assertEquals(1, playing.size());

        radio.destroy();
        // isPlaying is checked statically on the class, so it reflects the state the destroyed
        // instance left behind.
        assertFalse(LiveRadioService.isPlaying());
    }
}
