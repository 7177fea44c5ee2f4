// Stand-in for Urban Airship: the receiver of push events. Nothing sends pushes here; an intent with
// one of the actions below (extras: the push, "notification_id", "button_id") reaches the callbacks.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushMessage;

public class AirshipReceiver extends BroadcastReceiver {
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_POSTED = "com.urbanairship.NOTIFICATION_POSTED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.NOTIFICATION_DISMISSED";
    public static final String ACTION_CHANNEL_CREATED = "com.urbanairship.CHANNEL_CREATED";

    public static class NotificationInfo {
        private final PushMessage message;
        private final long notificationId;

        public NotificationInfo(PushMessage message, long notificationId) {
            this.message = message;
            this.notificationId = notificationId;
        }

        public PushMessage a() {
            return message;
        }

        public long b() {
            return notificationId;
        }
    }

    public static class ActionButtonInfo {
        private final String buttonId;

        public ActionButtonInfo(String buttonId) {
            this.buttonId = buttonId;
        }

        public String a() {
            return buttonId;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage message = new PushMessage(intent.getExtras());
        NotificationInfo info = new NotificationInfo(message, intent.getLongExtra("notification_id", -1));
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case ACTION_PUSH_RECEIVED:
                onPushReceived(context, message, false);
                break;
            case ACTION_NOTIFICATION_POSTED:
                k(context, info);
                break;
            case ACTION_NOTIFICATION_OPENED:
                if (intent.hasExtra("button_id")) {
                    onNotificationOpened(context, info, new ActionButtonInfo(intent.getStringExtra("button_id")));
                } else {
                    i(context, info);
                }
                break;
            case ACTION_NOTIFICATION_DISMISSED:
                h(context, info);
                break;
            case ACTION_CHANNEL_CREATED:
                e(context, intent.getStringExtra("channel_id"));
                break;
        }
    }

    /** Notification posted. */
    protected void k(Context context, NotificationInfo info) {
    }

    /** Notification opened; true when handled. */
    protected boolean i(Context context, NotificationInfo info) {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo info, ActionButtonInfo buttonInfo) {
        return false;
    }

    /** Notification dismissed. */
    protected void h(Context context, NotificationInfo info) {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted) {
    }

    /** Channel created. */
    protected void e(Context context, String channelId) {
    }

    /**
     * Nothing in this stub calls it, whereas the library calls it when channel registration fails.
     */
    protected void onChannelRegistrationFailed(Context context) {
    }
}
