package com.veltavo.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Refreshable;
import com.veltavo.gherbo.R;

/**
 * A web page in a tab: the "url" argument or the url given to setUrl, with back, forward and
 * reload controls. The "tab_name" argument names the screen for tracking.
 */
public class GreyCupWebViewFragment extends Fragment implements Refreshable {
    protected WebView webView;
    private ProgressBar progressBar;
    private String url;

    public void setUrl(String url) {
        this.url = url;
        if (webView != null) {
            loadUrl(url);
        }
    }

    @Override
    public void refresh() {
        String tabName = getArguments() != null ? getArguments().getString("tab_name") : null;
        Analytics.tracker.trackScreen(tabName != null ? tabName : "WebView");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (url == null && getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview, container, false);
        webView = view.findViewById(R.id.webview);
        progressBar = view.findViewById(R.id.progress);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.back).setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        });
        view.findViewById(R.id.forward).setOnClickListener(v -> {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        });
        view.findViewById(R.id.reload).setOnClickListener(v -> webView.reload());
        if (url != null) {
            loadUrl(url);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webView = null;
    }

    private void loadUrl(String url) {
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
    }
}
