/*
 * Adds back, forward and reload controls to the generic web view. Back and forward are tinted dark
 * when that move is possible and light when it is not. The tints are refreshed at start, after
 * each button move and on every resource the page loads, so they follow history changes from links
 * too.
 */
package com.veltavo.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.util.ActionBarStyler;
import com.veltavo.gherbo.R;

public class GreyCupWebviewActivity extends GenericWebviewActivity {

	@BindView(R.id.back)
	ImageView back;
	@BindView(R.id.forward)
	ImageView forward;
	@BindView(R.id.navigationControls)
	ViewGroup navigationControls;


	/**
	 * canGoBack and canGoForward are read fresh on each call, so the tint always matches the
	 * current history.
	 */
	private void updateNavButtons() {
		if (webView.canGoBack()) {
			back.getDrawable().setTint(getColor(R.color.charcoal_darker));
		} else {
			back.getDrawable().setTint(getColor(R.color.lightgrey11));
		}

		if (webView.canGoForward()) {
			forward.getDrawable().setTint(getColor(R.color.charcoal_darker));
		} else {
			forward.getDrawable().setTint(getColor(R.color.lightgrey11));
		}
	}


	@OnClick({R.id.back})
	public void back() {
		if (webView.canGoBack()) {
			webView.goBack();
			updateNavButtons();
		}
	}


	@OnClick({R.id.forward})
	public void forward() {
		if (webView.canGoForward()) {
			webView.goForward();
			updateNavButtons();
		}
	}


	@OnClick({R.id.reload})
	public void reload() {
		webView.reload();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate sets the content view and starts the load, so ButterKnife.bind
		// must come after it to find the views.
		super.onCreate(savedInstanceState);

		ButterKnife.bind(this);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("title")) {
			// The title is the fixed string, " | " and the extra; for example an extra of
			// "Schedule" gives "<grey_cup_title> | Schedule".
			setTitle(getString(R.string.grey_cup_title) + " | " + intent.getStringExtra("title"));
			Analytics.tracker.trackScreen(intent.getStringExtra("title"));
		}

		ActionBarStyler.styleTitle(this);
		navigationControls.setVisibility(View.VISIBLE);

		// This replaces the client set by the parent, so shouldOverrideUrlLoading must still route
		// through loadUrlInView to keep its behaviour.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				updateNavButtons();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return loadUrlInView(view, url);
			}
		});

		// Sets the first tint before any page has loaded; both buttons start light because there
		// is no history yet.
		updateNavButtons();
	}

}
