/*
 * Fetches notification settings off the main thread: by user id when one is set, and by the stored
 * device id when it is 0. The result goes to an optional callback on the main thread. An API
 * failure is kept in a field and shown as a dialog afterwards, but only when the context is an
 * Activity that is not finishing.
 */
package com.veltavo.android.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;

public class SettingsLoadTask extends AsyncTask<Void, Void, NotificationSettings> {
	private Context context;
	private long userId;
	private MySeatApiException error;
	private SettingsCallback listener;
	public interface SettingsCallback {
		public void onSettingsLoaded(NotificationSettings settings);
	}

	public SettingsLoadTask(Context context, long userId) {
		super();
		this.context = context;
        this.userId = userId;
	}
	
	@Override
	protected NotificationSettings doInBackground(Void... args) {
		NotificationSettings settings = null;
		try {
			long gameId = GameConfig.getVersionCode(context);
			if (userId != 0) {
				settings = MySeatApiClient.getInstanceWithTask(context, this).getNotificationSettings(userId, gameId);
			} else {
                settings = MySeatApiClient.getInstanceWithTask(context, this).getNotificationSettingsForDevice(PrefsStore.getDeviceId(context), gameId);
            }
		} catch (MySeatApiException ex) {
			// Stored because the dialog can only be shown later in onPostExecute. settings stays
			// null in this case.
			this.error = ex;
		}
		return settings;
	}
	
	@Override
	protected void onPostExecute(NotificationSettings result) {
        if (isCancelled()) {
            return;
        }

		// Called even when the result is null, so the callback has to check for it.
		if (this.listener != null) {
			this.listener.onSettingsLoaded(result);
		}
		
		// only show error if we have a context to display it in
		if (this.error != null && this.context != null && this.context instanceof Activity) {
			Activity activity = (Activity)this.context;
			if (!activity.isFinishing()) {
				AlertDialog alert = new AlertDialog.Builder(this.context)
				.setTitle(error.getTitle())
				.setMessage(error.getMessage())
				.setPositiveButton("OK", null).show();
			}
		}
	}
	
	/**
	 * Must be set before execute, or the result is dropped.
	 */
	public void setListener(SettingsCallback listener) {
		this.listener = listener;
	}
}
