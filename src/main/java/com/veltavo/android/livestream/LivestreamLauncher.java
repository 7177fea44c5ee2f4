/*
 * Decides how to open an event's livestream. Only a "meet" event whose meet reports a live stream
 * is started; for any other event a toast says the stream has not begun. A non-empty M3U8 URL is
 * resolved in the background with a HEAD request that follows redirects, while the given container
 * is hidden and the progress bar shown. The final URL is then logged to analytics and handed to
 * any app that plays video. When there is no M3U8 URL, the embed URL opens in LivestreamActivity
 * instead.
 */
package com.veltavo.android.livestream;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Event;
import com.veltavo.gherbo.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Launches the livestream of an event if it is live.
 */
public class LivestreamLauncher {
    private Context context;
    private ViewGroup container;
    private ProgressBar progressBar;
    /**
     * Gates the M3U8 player path; the constructor sets it to true.
     */
    private boolean playbackEnabled;

    /**
     * container and progressBar may be null; a null one is simply not toggled.
     */
    public LivestreamLauncher(Context context, ViewGroup container, ProgressBar progressBar) {
        playbackEnabled = true;
        this.context = context;
        this.container = container;
        this.progressBar = progressBar;
    }

    /**
     * Try to start the livestream, either in a video player or in the livestream web view.
     * @param event the event whose stream should be started
     * @return true if a stream was launched
     */
    public boolean startStream(Event event) {
        // The checks run in this order so getType and getMeet are called only on a non-null event,
        // and isStreamLive only on a non-null meet.
        if (event == null || !event.getType().equals("meet") || event.getMeet() == null
                || !event.getMeet().isStreamLive()) {
            Toast.makeText(context, context.getResources().getString(R.string.text_live_stream_not_started),
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // Captured by the task below, which falls back to it when resolving the URL fails.
        String streamUrl = event.getMeet().getStreamUrlM3u8();

        if (!streamUrl.equals("") && playbackEnabled) {
            new AsyncTask<Void, Void, String>() {
                @Override
                public String doInBackground(Void... nothing) {
                    HttpURLConnection urlConnection = null;
                    // This turns off HTTP keep-alive for the whole process, not just for this
                    // connection.
                    System.setProperty("http.keepAlive", "false");

                    // resolve redirects to get the final stream url
                    try {
                        urlConnection = (HttpURLConnection) (new URL(streamUrl)).openConnection();
                        // HEAD fetches only headers. HttpURLConnection follows redirects by
                        // default, so after the response getURL reports the final location: a link
                        // answered with a redirect yields the redirect target.
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.connect();
                        InputStream in = urlConnection.getInputStream();
                        String realUrl = urlConnection.getURL().toString();
                        in.close();
                        return realUrl;
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }

                    // Any failure yields null, which onPostExecute replaces with the original URL.
                    return null;
                }

                @Override
                public void onPreExecute() {
                    if (container != null)
                        container.setVisibility(View.GONE);

                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPostExecute(String urlString) {
                    // A cancelled task leaves the container, progress bar and launch untouched.
                    if (!isCancelled()) {
                        if (container != null)
                            container.setVisibility(View.VISIBLE);

                        if (progressBar != null)
                            progressBar.setVisibility(View.GONE);

                        // For example, a failed HEAD request returns null here, so the original
                        // M3U8 URL is launched unresolved.
                        if (urlString == null || urlString.equals(""))
                            urlString = streamUrl;

                        HashMap<String, String> map = new HashMap<>();
                        map.put("event_id", String.valueOf(event.getId()));
                        // Every launch attempt is logged with the event id, before it is known
                        // whether a player exists.
                        Analytics.tracker.logEventWithParams("Livestream", map);

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(urlString), "video/*");
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast toast = Toast.makeText(context, R.string.err_no_video_player, Toast.LENGTH_SHORT);

                            if (toast != null)
                                toast.show();
                        }
                    }
                }
            }.execute();

            // true means a launch was started, not that playback succeeded, because resolving the
            // URL and finding a player happen later.
            return true;
        } else if (!event.getMeet().getStreamUrlEmbed().equals("")) {
            Intent intent = new Intent(context, LivestreamActivity.class);
            intent.putExtra("stream_url", event.getMeet().getStreamUrlEmbed());
            context.startActivity(intent);
            return true;
        }

        return false;
    }

}
