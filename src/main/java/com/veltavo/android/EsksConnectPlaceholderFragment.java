/*
 * Inflates a static placeholder layout and, when the host calls refresh through the Refreshable
 * interface, records a screen view with the analytics tracker under the esks_connect string.
 */
package com.veltavo.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.veltavo.android.analytics.Analytics;
import com.veltavo.android.model.Refreshable;
import com.veltavo.gherbo.R;

public class EsksConnectPlaceholderFragment extends Fragment implements Refreshable {

    @Override
    public void refresh() {
        Analytics.tracker.trackScreen(getString(R.string.esks_connect));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_esks_connect_placeholder, container, false);
    }
}
