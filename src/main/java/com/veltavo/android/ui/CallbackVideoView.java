/*
 * Extends VideoView so that start, pause and seekTo each notify an optional PlaybackListener once
 * the normal VideoView call has returned. Only calls that go through these three overrides are
 * reported.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

// This class is built to allow routines to be called on play, pause and seek if an observer is registered using the interface

public class CallbackVideoView extends VideoView {
    /**
     * Holds one listener at a time; setPlayPauseListener replaces it, and passing null stops
     * notifications.
     */
    private PlaybackListener listener;

    public interface PlaybackListener {
        void onPlay();
        void onPause();
        void onSeek(int millis);
    }

    public CallbackVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CallbackVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.onPause();
        }
    }

    @Override
    public void seekTo(int mills) {
        super.seekTo(mills);
        if (listener != null) {
            // Gets the same millisecond position that was passed to seekTo.
            listener.onSeek(mills);
        }
    }

    public void setPlayPauseListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (this.listener != null) {
            this.listener.onPlay();
        }
    }
}
