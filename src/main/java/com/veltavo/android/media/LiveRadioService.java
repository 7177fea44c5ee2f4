/*
 * Streams a live radio URL through a MediaPlayer while the service runs. Each start command
 * replaces the player, prepares it asynchronously and holds a Wi-Fi lock. onPrepared starts
 * playback and sends a local broadcast, and any player error resets the player and prepares it
 * again. The static playing flag stays true from a start command until onDestroy releases the
 * player and the lock.
 */
package com.veltavo.android.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.prefs.GameConfig;

import java.io.IOException;

public class LiveRadioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private final static String TAG = LiveRadioService.class.getSimpleName();
    private WifiManager.WifiLock wifiLock;

    private MediaPlayer mediaPlayer = null;
    /**
     * Process-wide flag read through isPlaying; it turns true as soon as a start is requested,
     * before the stream is audible.
     */
    private static boolean playing = false;

    public static boolean isPlaying() {
        return playing;
    }

    /**
     * Prepares the media player to play the live radio stream
     */
    private void prepareMediaPlayer(MediaPlayer mp) {

        // The API client builds the stream URL from the app's version code.
        String versionCode = String.valueOf(GameConfig.getVersionCode(this));
        String url = MySeatApiClient.getInstance(this).getRadioUrl(versionCode);

        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(url);
            mp.setOnPreparedListener(this);
            mp.setOnErrorListener(this);
            // A partial wake lock keeps the CPU running during playback.
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mp.prepareAsync();
        } catch (IOException ioe) {
            Log.e(TAG, "Error while initializing media player", ioe);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wifiLock != null) {
            wifiLock.release();
        }
        wifiLock = null;
        playing = false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int arg1, int arg2) {
        // Resets the player and prepares the same stream again; returning true marks the error as
        // handled, so no completion callback follows.
        mp.reset();
        prepareMediaPlayer(mp);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        Intent i = new Intent("live_radio_service_playing");
        LocalBroadcastManager.getInstance(LiveRadioService.this).sendBroadcast(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        playing = true;
        // Prepare media player
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        prepareMediaPlayer(mediaPlayer);

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        // Releases a lock held from an earlier start before creating and acquiring a new one, so
        // repeated starts hold one lock.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "mylock");
        wifiLock.acquire();

        return START_STICKY;
    }

}
