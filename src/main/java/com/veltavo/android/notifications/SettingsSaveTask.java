/*
 * Sends a map of setting keys to flag values and receives the updated settings. It targets the
 * user when userId is above 0 and otherwise the stored device id. Back on the main thread, each
 * sent key is sorted by whether the returned value has the push flag. Both sets are passed under
 * one group name to the call chain on v, and any API error is shown in a dialog.
 */
package com.veltavo.android.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.util.prefs.GameConfig;
import com.urbanairship.v;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsSaveTask extends AsyncTask<Map<String, Integer>, Void, NotificationSettings> {
	private Context context;
    private long userId;
	private MySeatApiException error;
    private Map<String, Integer> changes;

	public SettingsSaveTask(Context context, long userId) {
		super();
		this.context = context;
        this.userId = userId;
	}
	
	@Override
	protected NotificationSettings doInBackground(Map<String, Integer>... args) {
		NotificationSettings settings = null;
        this.error = null;
        // Only the first map is used. It is kept for onPostExecute, which iterates its keys.
        this.changes = args[0];
		try {
			long gameId = GameConfig.getVersionCode(context);
			if (userId > 0) {
                settings = MySeatApiClient.getInstanceWithTask(context, this).updateUserNotificationSettings(userId, gameId, this.changes);
            } else {
                settings = MySeatApiClient.getInstanceWithTask(context, this).updateTeamNotificationSettings(PrefsStore.getDeviceId(context), gameId, this.changes);
            }
		} catch (MySeatApiException ex) {
			this.error = ex;
		}
		return settings;
	}
	
	@Override
	protected void onPostExecute(NotificationSettings result) {
		if (isCancelled()) {
			return;
		}

		// Update the device tags
		if (v.E() && result != null) {
			Set<String> activeTags = new HashSet<String>();
			Set<String> inactiveTags = new HashSet<String>();

			// Keys come from the sent map, but values come from the server's result. Each key is
			// therefore sorted by what the server returned, not by what was sent.
			for (Map.Entry<String, Integer> entry : this.changes.entrySet()) {
				String key = entry.getKey();
				int value = result.get(key);
				// bit 2 = push enabled
				if ((value & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION) {
					activeTags.add(key);
				} else {
					inactiveTags.add(key);
				}
			}

			String tagGroup = "notification-settings";
			v.H().u().q()
					.a(tagGroup, activeTags)
					.e(tagGroup, inactiveTags)
					.c();
		}

		// Show error alert
		if (this.error != null && this.context != null) {
			// Uses the exception's message under a fixed title. The context is passed straight to
			// the builder.
			AlertDialog alert = new AlertDialog.Builder(this.context)
			.setTitle("Error")
			.setMessage(this.error.getMessage())
			.setPositiveButton("OK", null).show();
		}
	}
}
