/*
 * TextureView that plays video from a URI, muted and looping, as soon as its surface is ready, and
 * crops the video with negative margins so it fills its parent. When the SurfaceTexture becomes
 * available, the view records the parent's measured size, builds a MediaPlayer on a Surface over
 * the texture, and prepares it asynchronously. The prepared callback starts playback, and video
 * size reports adjust the margins. mute and unmute act only after preparation, and detaching from
 * the window releases the player.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class InlineVideoView extends TextureView implements
        View.OnClickListener, TextureView.SurfaceTextureListener {

    public static final String TAG = InlineVideoView.class.getSimpleName();
    /**
     * The parent's measured size, captured when the surface becomes available; it is the target
     * area that the cropping compares against.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set only in the prepared callback, so volume changes made earlier are skipped rather than
     * sent to a player that isn't ready.
     */
    private boolean prepared = false;
    private MediaPlayer mediaPlayer;
    private Uri videoUri;

    private void logDebug(String message) {
    }

    public InlineVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InlineVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Must be set before the surface becomes available; a later call does not start playback by
     * itself.
     */
    public void setDataUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    private Surface surface;

    private void startPlayback(final Surface mSurface) {
        try {
            logDebug("Creating Media Player");

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(videoUri.toString());
            mediaPlayer.setSurface(mSurface);

            mediaPlayer.setOnBufferingUpdateListener((mediaPlayer, i) -> {
            });

            mediaPlayer.setOnCompletionListener(mediaPlayer -> {
            });

            // These callbacks fire only after prepareAsync completes.
            mediaPlayer.setOnPreparedListener(mediaPlayer -> onMediaPrepared(mSurface, mediaPlayer));

            mediaPlayer.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> adjustLayoutForVideo(mediaPlayer, width, height));

            mediaPlayer.setOnErrorListener((mediaPlayer, what, extra) -> {

                String errorString = "";
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    errorString += "Media error server died. ";
                } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                    errorString += "Media error unknown. ";
                }

                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        errorString += "Media error I/O. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_MALFORMED:
                        errorString += "Media error malformed. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        errorString += "Media error not valid for progressive playback. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                        errorString += "Media error timed out. ";
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                        errorString += "Media error unsupported. ";
                        break;
                }

                Log.e(TAG, "onError: " + errorString);

                // Returning true marks the error as handled, so the player does not go on to call
                // the completion listener.
                return true;
            });

            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            Log.e("Video", e.getMessage());
        }
    }

    private void init() {
        setOnTouchListener(null);
        setSurfaceTextureListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    private void onMediaPrepared(Surface mSurface, MediaPlayer mediaPlayer) {
        logDebug("onPrepared (Releasing surface and starting player)");
        prepared = true;
        mSurface.release();
        // Playback always starts muted and repeats; unmute() turns the sound up.
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);
    }

    private void adjustLayoutForVideo(MediaPlayer mediaPlayer, int width, int heightq) {
        // the player reports 0 x 0 while the size is unknown or there is no video
        if (width == 0 || heightq == 0) {
            return;
        }
        // Compares the container height with the video height scaled to the container's width, to
        // decide whether to crop vertically or horizontally.
        if (videoWidth * heightq / width > videoHeight) {
            // For example, a 1080x600 container with a 1080x1920 video gives 1080 * 1920 / 1080 =
            // 1920 > 600, so the difference is 1320. The top margin becomes -330 and the bottom
            // margin -990, so three quarters of the overflow falls below the bottom edge.
            int difference = (heightq * videoWidth / width) - videoHeight;
            ViewGroup.LayoutParams params = getLayoutParams();

            ((ViewGroup.MarginLayoutParams)params).setMargins(0, -difference/4, 0, -3*difference/4);
            setLayoutParams(params);
        } else {
            // For example, a 1080x1080 container with a 1920x1080 video gives 607, which is not
            // above 1080. The difference is 1920 * 1080 / 1080 - 1080 = 840, so the margins are
            // -420 on each side and the video is centred horizontally.
            int difference = (width * videoHeight / heightq) - videoWidth;
            ViewGroup.LayoutParams params = getLayoutParams();

            ((ViewGroup.MarginLayoutParams)params).setMargins(-difference/2, 0, -difference/2, 0);
            setLayoutParams(params);
        }
    }

    public void mute() {
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.setVolume(0f, 0f);
            } catch (IllegalStateException mException) {
                if (mException.getMessage() != null && !mException.getMessage().equals("")) {
                    Log.e(TAG, mException.getMessage());
                } else {
                    Log.e(TAG, "IO Exception in InlineVideoView.onMute() but no message is available");
                }
            }
        }
    }

    public void unmute() {
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.setVolume(1f, 1f);
            } catch (IllegalStateException mException) {
                Log.e(TAG, String.valueOf(mException.getMessage()));
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (mediaPlayer != null) {
            // A new player is only created through onSurfaceTextureAvailable, so after this,
            // playback resumes only when that callback runs again.
            mediaPlayer.release();
            mediaPlayer = null;
            prepared = false;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (videoUri != null) {
            logDebug("Calling begin() from onSurfaceTextAvailable");
            videoWidth = ((ViewGroup) getParent()).getMeasuredWidth();
            videoHeight = ((ViewGroup) getParent()).getMeasuredHeight();
            startPlayback(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
