package com.veltavo.android.timeline;

import android.content.Context;
import android.os.AsyncTask;

import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;

/**
 * Reloads the signed-in user's features, which the timeline reads through hasCategory; storing
 * them also renews the timestamp that PrefsStore.isFavoritesStale checks.
 */
public class TimelineRefreshTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public TimelineRefreshTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            MySeatApiClient.getInstanceWithTask(context, this).refreshFeatures(-1);
        } catch (MySeatApiException e) {
            e.printStackTrace();
        }
        return null;
    }
}
