/*
 * Shows one web page in a WebView. The URL comes from the "URL" extra or, failing that, from the
 * "url" query parameter of the intent data; without either the activity closes. A progress bar is
 * reset when a load starts and hidden when progress reaches 100. Links stay inside the view, and
 * Back steps through the page history before leaving. Subclasses reuse webView, progressBar and
 * loadUrlInView.
 */
package com.veltavo.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

public class GenericWebviewActivity extends AppCompatActivity {
	protected WebView webView;
	protected ProgressBar progressBar;

	/**
	 * Shared by this class and subclasses as the body of shouldOverrideUrlLoading. It resets the
	 * bar before loading, and its result is returned as is from that callback.
	 */
	protected boolean loadUrlInView(WebView view, String url) {
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		view.loadUrl(url);
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back moves through page history first and leaves the activity only when there is none.
		if( webView != null && webView.canGoBack() )
			webView.goBack();
		else
			super.onBackPressed();
	}

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
	    ActionBarStyler.styleTitle(this);
		
		Analytics.tracker.trackScreen("WebView");
		
		// Give the WebView an instance
		webView = (WebView) findViewById(R.id.webview);
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		
		// Set some WebChromeClient options
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Setting progress of progress bar
				progressBar.setProgress(newProgress);
			
				super.onProgressChanged(view, newProgress);
				// hide progress bar
				if(newProgress == 100) {
					// At 100 percent the page has finished loading, so the bar is hidden until
					// loadUrlInView shows it again.
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return loadUrlInView(view, url);
			}
		});
		
		WebSettings settings = webView.getSettings();
		
		settings.setJavaScriptEnabled(true);
		
		// Get the URL and load it
		Intent intent = getIntent();
		
		if(intent != null){
			String url = intent.getStringExtra("URL");
			// load a web page
			if(url == null) {
				// Try to extract a URL from the URI
				try {
					// getData() returns null when the intent has no data URI. The resulting
					// NullPointerException is caught, a toast is shown and url stays null.
					url = this.getIntent().getData().getQueryParameter("url");
				} catch(NullPointerException e) {
					// Put a message on the screen
					Toast.makeText(this, "There was a problem accessing the requested website", 
							Toast.LENGTH_SHORT).show();
					
				}
			}

			if( url != null ) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
	
				webView.loadUrl(url);
			} else {
				// With no URL from either source there is nothing to show, so the activity closes.
				finish();
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

        case android.R.id.home:
        	// History is cleared first, so onBackPressed finds nothing to go back to and leaves
        	// the activity instead of going back one page.
        	webView.clearHistory();
        	onBackPressed();
        	break;
        default:
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the home item as handled.
        return true;
    }
}
