/*
 * ImageView that plays an animated GIF, either from an InputStream or from a URI it downloads
 * first. The download task copies the bytes into a private app file and passes a stream on that
 * file to setInputStream. Playback runs on its own thread, which decodes all frames once with
 * GifDecoder and then steps through them using each frame's delay. Each frame is published under a
 * lock, and a runnable posted to the handler shows it. The playing flag is the only stop signal
 * and is checked at the end of each pass.
 */
package com.veltavo.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GifView extends ImageView {
    private Context context;
    private GifDecoder gifDecoder;
    private Bitmap currentFrame;
    private boolean playing = false;

    /**
     * Together with downloading, this keeps a second download from starting while one is in
     * flight.
     */
    private DownloadTask downloadTask = null;
    private boolean downloading = false;
    private Thread animationThread = null;

    private Uri dataUri;
    private InputStream sourceStream;
    /**
     * The stream the current decoder has read; comparing it with the requested stream decides
     * whether a new decoder is needed.
     */
    private InputStream decodedStream;
    /**
     * Lets a resume after stop replay the decoded frames without reading the stream again.
     */
    private boolean framesDecoded = false;
    private String cacheFileName;

    /**
     * Guards currentFrame, which the decode thread writes and the handler's thread reads.
     */
    private Object lock = new Object();

    final Handler handler = new Handler();

    /**
     * Runs on the thread that created the handler and skips bitmaps that have been recycled.
     */
    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (currentFrame != null && !currentFrame.isRecycled()) {
                    setImageBitmap(currentFrame);
                }
            }
        }
    };

    private void init() {

    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    public void setDataUri(Uri value) {
        this.dataUri = value;
        // A URI passed while a download is running is stored but not downloaded.
        if (this.downloadTask != null || downloading) return;
        downloading = true;
        downloadTask = new DownloadTask();
        downloadTask.execute(dataUri.toString());
    }

    public void setInputStream(InputStream value) {
        this.sourceStream = value;
        startPlayback(value);
    }

    private void startPlayback(final InputStream stream) {
        // A live decode thread is kept looping instead of starting a second one.
        if (animationThread != null && animationThread.isAlive()) {
            // Already running
            playing = true;
            return;
        }
        // A new stream gets a fresh decoder and forces a full decode, while the same stream reuses
        // the frames already decoded.
        if (gifDecoder == null || stream != decodedStream) {
            gifDecoder = new GifDecoder();
            decodedStream = stream;
            framesDecoded = false;
        }
        playing = true;

        animationThread = new Thread(() -> decodeFrames(stream));
        animationThread.start();
    }

    private void decodeFrames(InputStream stream) {

        if (!framesDecoded) {
            try {
                gifDecoder.read(stream);
            } catch (OutOfMemoryError e) {
                stop();
                return;
            }
            framesDecoded = true;
        }

        int n = gifDecoder.getFrameCount(); // frame count
        int ntimes = gifDecoder.getLoopCount(); // iterations; 0 = repeat forever
        int repetitionCounter = 0;

        do {
            for (int i = 0; i < n; i++) {
                // If frame 0 is missing, the decode produced nothing usable, so playback stops and
                // the thread exits.
                if (gifDecoder.getFrame(0) == null) {
                    stop();
                    return;
                }
                if (i < gifDecoder.getFrameCount()) {
                    Bitmap frame = gifDecoder.getFrame(i);
                    int t = gifDecoder.getDelay(i);

                    // A negative frame delay is replaced by 30ms.
                    if(t<0) t = 30;

                    synchronized (lock) {
                        currentFrame = frame;
                    }

                    handler.post(frameUpdater);

                    try {
                        // The sleep happens on the decode thread, so frames advance at the GIF's
                        // own timing while the main thread only swaps the bitmap.
                        Thread.sleep(t);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }

            // With a loop count of 0 the counter stays 0, and the loop runs until stop(). With a
            // count of 2, the counter becomes 1, 2 and then 3 after each pass, so the frames play
            // three times.
            if (ntimes != 0) {
                repetitionCounter++;
            }
        } while (playing && (repetitionCounter <= ntimes));
    }

    public void resume() {
        // Restarts from the saved sourceStream; startPlayback detects a live thread, so repeated
        // calls add no new threads.
        if (!playing) startPlayback(sourceStream);
    }

    public void stop() {
        // Only clears the flag; the decode thread finishes its current pass before it exits.
        if (playing) {
            playing = false;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching to a window restarts playback if it had stopped.
        resume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        // Returns true for every action except ACTION_UP, so the view keeps receiving the gesture
        // but reports the up event as unhandled.
        return (event.getAction() != MotionEvent.ACTION_UP);
    }

    private class DownloadTask extends AsyncTask<String, Void, InputStream> {

        @Override
        public InputStream doInBackground(String... sUrl) {
            cacheFileName = (Math.random() % 9999999) + ".gif";
            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                connection.getContentLength();

                // download the file into a private cache file
                InputStream input = connection.getInputStream();
                FileOutputStream output = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);

                byte data[] = new byte[4096];
                int count;
                // Copies the data in 4096-byte chunks; cancellation is checked between chunks and
                // makes the task return null.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    output.write(data, 0, count);
                }

                connection.disconnect();
                if (output != null)
                    output.close();
                input.close();

                // Returns a new stream on the private copy, so decoding reads the local file
                // rather than the network.
                return context.openFileInput(cacheFileName);
            } catch (IOException e) {
                Log.e("Error", e.getMessage());
                // On failure, null reaches onPostExecute and is passed on to setInputStream.
                return null;
            }
        }

        @Override
        public void onPostExecute(InputStream result) {
            // Runs on the main thread; clearing both flags lets a later setDataUri start another
            // download.
            downloadTask = null;
            downloading = false;
            setInputStream(result);
        }
    }
}
