/*
 * Shows a livestream page full screen in a LivestreamWebView. It reads the "stream_url" extra and
 * closes with a toast when that extra is missing or empty. Otherwise it hides the title and status
 * bar and loads the parsed URL.
 */
package com.veltavo.android.livestream;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * Activity that displays an embedded html livestream.
 */
public class LivestreamActivity extends Activity {
    private LivestreamWebView webView;
    private Uri streamUri;
    private String streamUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        streamUrl     = intent.getStringExtra("stream_url");

        if (streamUrl == null || streamUrl.equals("")) {
            Toast.makeText(this, "Stream not found", Toast.LENGTH_SHORT).show();
            Log.e("LivestreamActivity", "Stream url cannot be empty");
            finish();
            // Returning here skips the window setup below for an activity that is already
            // finishing.
            return;
        } else {
            streamUri = Uri.parse(streamUrl);
        }

        // requestWindowFeature must come before setContentView; called later, the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        webView = new LivestreamWebView(this);

        setContentView(webView);
        webView.loadUrl(streamUri.toString());
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
