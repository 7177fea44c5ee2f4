/*
 * Handles Airship push callbacks by logging each event and, when a notification or one of its
 * action buttons is opened, starting an app screen with routing data from the push. Both open
 * handlers read target_type, target_id and extra_id from the message, parse the ids to longs with
 * fallbacks of 0 and -1, and put them on an Intent with the id from info.b(). A plain open goes
 * through IntentForwardingActivity and may carry a deep link URI, while a button open goes
 * straight to MainActivity. Channel creation is announced inside the process with a local
 * broadcast.
 */
package com.veltavo.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.veltavo.android.IntentForwardingActivity;
import com.veltavo.android.MainActivity;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

public class IntentReceiver extends AirshipReceiver {

    @Override
    protected void k(Context context, AirshipReceiver.NotificationInfo info) {
        Log.i(IntentReceiver.class.getSimpleName(), "Notification posted. Alert: " + info.a().g() + ". NotificationId: " + info.b());
    }

    @Override
    protected boolean i(Context context, AirshipReceiver.NotificationInfo info) {
        Log.i(IntentReceiver.class.getSimpleName(), "Notification opened. Alert: " + info.a().g() + ". NotificationId: " + info.b());
        PushMessage message = info.a();

        String target_type = message.w().getString("target_type");
        long target_id;
        try {
            // A null value or non-numeric text both make Long.parseLong throw
            // NumberFormatException, so "abc" or a missing target_id gives 0 while "42" gives 42.
            target_id = Long.parseLong(message.w().getString("target_id"));
        } catch (NumberFormatException e) {
            target_id = 0;
        }
        long extra_id;
        try {
            extra_id = Long.parseLong(message.w().getString("extra_id"));
        } catch (NumberFormatException e) {
            // extra_id falls back to -1, unlike target_id's 0.
            extra_id = -1;
        }

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
        notificationIntent.setClass(context, IntentForwardingActivity.class);
        // Android needs NEW_TASK to start an activity from a receiver Context rather than an
        // Activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("notification_id", info.b());
        notificationIntent.putExtra("target_type", target_type);
        notificationIntent.putExtra("target_id", target_id);
        notificationIntent.putExtra("extra_id", extra_id);

        // Deep link action carried by the push
        if (message.f().get("^d") != null) {
            // The "^d" entry is cast to ActionValue and the string from its e() becomes the
            // intent's data URI; with no such entry the intent carries only the extras.
            notificationIntent.setData(Uri.parse(((ActionValue) message.f().get("^d")).e()));
        }
        context.startActivity(notificationIntent);
        return true;
    }

    @Override
    protected boolean onNotificationOpened(Context context, AirshipReceiver.NotificationInfo info, AirshipReceiver.ActionButtonInfo buttonInfo) {
        Log.i(IntentReceiver.class.getSimpleName(), "Notification action button opened. Button ID: " + buttonInfo.a() + ". NotificationId: " + info.b());
        PushMessage message = info.a();

        String target_type = message.w().getString("target_type");
        long target_id;
        try {
            target_id = Long.parseLong(message.w().getString("target_id"));
        } catch (NumberFormatException e) {
            target_id = 0;
        }
        long extra_id;
        try {
            extra_id = Long.parseLong(message.w().getString("extra_id"));
        } catch (NumberFormatException e) {
            extra_id = -1;
        }

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, MainActivity.class);
        notificationIntent.putExtra("notification_id", info.b());
        notificationIntent.putExtra("target_type", target_type);
        notificationIntent.putExtra("target_id", target_id);
        notificationIntent.putExtra("extra_id", extra_id);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // addFlags must come after setFlags, because setFlags replaces all flags; reversing them
        // would drop REORDER_TO_FRONT, which brings an existing MainActivity forward instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(notificationIntent);

        return true;
    }

    @Override
    protected void h(Context context, AirshipReceiver.NotificationInfo info) {
        Log.i(IntentReceiver.class.getSimpleName(), "Notification dismissed. Alert: " + info.a().g() + ". Notification ID: " + info.b());
    }

    @Override
    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
        Log.i(IntentReceiver.class.getSimpleName(), "Received push message. Alert: " + message.g() + ". posted notification: " + notificationPosted);
    }

    @Override
    protected void e(Context context, String channelId) {
        Log.i(IntentReceiver.class.getSimpleName(), "Channel created. Channel Id:" + channelId + ".");
        // The broadcast reaches only receivers in this process registered for
        // ACTION_UPDATE_CHANNEL, and it carries no channel id.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_UPDATE_CHANNEL"));
    }

    @Override
    protected void onChannelRegistrationFailed(Context context) {
        Log.i(IntentReceiver.class.getSimpleName(), "Channel registration failed.");
    }
}
