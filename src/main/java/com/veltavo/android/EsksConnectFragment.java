package com.veltavo.android;

import android.net.Uri;
import android.os.Bundle;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.gherbo.R;

/**
 * The Connect web page (PrefsStore's connect URL) for the signed-in user; MainActivity passes the
 * user on through setUserId when it changes.
 */
public class EsksConnectFragment extends GreyCupWebViewFragment {
    private long userId = -1;

    public void setUserId(long userId) {
        if (this.userId != userId) {
            this.userId = userId;
            if (getContext() != null) {
                setUrl(connectUrl());
            }
        }
    }

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen(getString(R.string.esks_connect));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (userId == -1) {
            userId = MySeatApiClient.getInstance(getContext()).getUserId();
        }
        setUrl(connectUrl());
        super.onCreate(savedInstanceState);
    }

    private String connectUrl() {
        return Uri.parse(PrefsStore.getConnectUrl(getContext())).buildUpon()
                .appendQueryParameter("user_id", String.valueOf(userId)).build().toString();
    }
}
