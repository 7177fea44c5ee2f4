/*
 * Turns a reminder broadcast into a status-bar notification that opens MainActivity with the
 * reminder id when tapped. The reminder's title serves as both the content title and the ticker.
 */
package com.veltavo.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.veltavo.android.MainActivity;
import com.veltavo.gherbo.R;

public class ReminderReceiver extends BroadcastReceiver {

	/**
	 * Shows a notification for the reminder whose id, title and text the Intent carries.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		
		// Unpack intent, build notification
		try {
			long reminderId = intent.getLongExtra("reminder_id", 0);
			String title = intent.getStringExtra("reminder_title");
			String text = intent.getStringExtra("reminder_text");
			// The long id is narrowed to its low 32 bits and used as both the PendingIntent
			// request code and the notification id. A later broadcast with the same id replaces
			// its notification and, through FLAG_UPDATE_CURRENT, the extras of its pending intent.
			int id = (int)reminderId;
			
			Intent notificationIntent = new Intent(context, MainActivity.class);
			notificationIntent.putExtra("reminder_id", reminderId);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(text)
			.setTicker(title)
			.setSmallIcon(R.drawable.notification_icon)
			.setContentIntent(pendingIntent).build();
			// The notification is cancelled when tapped, and FLAG_INSISTENT repeats its sound
			// until the user responds.
			notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
		
			NotificationManager notificationManager = 
		      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, notification);
		} catch (Exception ex) {
			return;
		}
	}
}
