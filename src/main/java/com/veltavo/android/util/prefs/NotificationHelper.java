/*
 * Turns a push notification's fields into an Intent for the screen that shows its target, and
 * keeps notification preferences in step with the push service. createIntent may start a
 * background task that fetches and stores the unread count. It then picks the destination from a
 * deeplink or from a case-insensitive match on targetType. syncNotificationSettings registers an
 * id for the device. Once SettingsLoadTask reports back, it splits notification types into
 * push-enabled and push-disabled sets and sends both in one chained update.
 */
package com.veltavo.android.util.prefs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;

import com.veltavo.android.ExhibitorDetailsActivity;
import com.veltavo.android.MainActivity;
import com.veltavo.android.MarketplaceItemDetailsActivity;
import com.veltavo.android.util.PrefsStore;
import com.veltavo.android.friend.FriendsActivity;
import com.veltavo.android.media.MeredithVideoDetailsActivity;
import com.veltavo.android.model.NotificationExtra;
import com.veltavo.android.model.NotificationSettings;
import com.veltavo.android.news.NewsDetailsActivity;
import com.veltavo.android.notifications.MemoryTransitionActivity;
import com.veltavo.android.notifications.SettingsLoadTask;
import com.veltavo.android.prediction.PredictionDetailsActivity;
import com.veltavo.android.prediction.PredictionWonActivity;
import com.veltavo.android.promotions.PromotionDetailsActivity;
import com.veltavo.android.promotions.PromotionsListActivity;
import com.veltavo.android.promotions.SponsoredPostDetailsActivity;
import com.veltavo.android.proxy.MySeatApiException;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.timeline.EventActivity;
import com.urbanairship.v;

import java.util.HashSet;
import java.util.Set;

public class NotificationHelper {

    /**
     * Holds the latest read task from its creation until its background work starts, which clears
     * it.
     */
    private static MarkNotificationReadTask pendingReadTask;

    /**
     * Returns null when targetType is null, or when it matches no known type and no non-empty
     * deeplink is given, so callers must handle a null result. eventId is read only for
     * prediction_won.
     */
    public static Intent createIntent(final Context context, final long notificationId, final String targetType, final long itemId, boolean autoDismiss, final long eventId, NotificationExtra extra, String deeplink) {
        if (targetType == null)
            return null;

        // The local count drops at once, but the decremented value is written only while it stays
        // above zero. The background task later replaces it with the count returned by the API
        // client.
        if (autoDismiss && notificationId > 0L) {
            pendingReadTask = new MarkNotificationReadTask(context);
            pendingReadTask.execute(notificationId);

            int count = PrefsStore.getNotificationCount(context) - 1;
            if (count > 0)
                PrefsStore.setNotificationCount(context, count);
        }

        Intent intent = null;
        // A deeplink wins over targetType: the intent opens the main activity with ACTION_VIEW and
        // the parsed link as data, and no extras are added.
        if (deeplink != null && !deeplink.equals("")) {

            // use the Meredith main activity when it is part of the build
            Class clazz = MainActivity.class;
            try {
                clazz = Class.forName("com.veltavo.android.MainMeredithActivity");
            } catch (ClassNotFoundException ex) {
            }
            intent = new Intent();
            intent.setClass(context, clazz);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deeplink));
            return intent;

        }

        if (targetType.equalsIgnoreCase("friend_join_game") ||
                targetType.equalsIgnoreCase("friend_attend_game") ||
                targetType.equalsIgnoreCase("game_start") ||
                targetType.equalsIgnoreCase("game_end") ||
                targetType.equalsIgnoreCase("scoring_play")) {
            // For the other game types, itemId is saved as the time to jump to and the main screen
            // opens without extras.
            if (targetType.equalsIgnoreCase("friend_attend_game")) {
                intent = new Intent(context, EventActivity.class);
                intent.putExtra("goto_atthegame", true);
                intent.putExtra("event_id", itemId);
            }
            else {
                PrefsStore.setGotoTime(context, itemId);
                intent = new Intent(context, MainActivity.class);
            }
        } else if (targetType.equalsIgnoreCase("post_comment")) {
            intent = new Intent(context, MemoryTransitionActivity.class);
            intent.putExtra("target_type", targetType);
            intent.putExtra("target_id", itemId);
            intent.putExtra("show_game_details", true);
        } else if (targetType.equalsIgnoreCase("friend_request") ||
                targetType.equalsIgnoreCase("friend_request_approved") ||
                targetType.equalsIgnoreCase("facebook_friend_signup") ||
                targetType.equalsIgnoreCase("follow")) {
            intent = new Intent(context, FriendsActivity.class);
        } else if (targetType.equalsIgnoreCase("promotion")) {
            // promotion and auction open the same activity and differ only by the type extra, 1 or
            // 2.
            intent = new Intent(context, PromotionDetailsActivity.class);
            intent.putExtra("item_id", itemId);
            intent.putExtra("type", 1);
        } else if (targetType.equalsIgnoreCase("auction")) {
            intent = new Intent(context, PromotionDetailsActivity.class);
            intent.putExtra("item_id", itemId);
            intent.putExtra("type", 2);
        } else if (targetType.equalsIgnoreCase("event_promotion")) {
            intent = new Intent(context, PromotionsListActivity.class);
            intent.putExtra("event_id", itemId);
            if (extra != null) {
                intent.putExtra("event", (Parcelable) extra.getEvent());
            }
        } else if (targetType.equalsIgnoreCase("new_video")) {
            intent = new Intent(context, MeredithVideoDetailsActivity.class);
            intent.putExtra("video_id", itemId);
            if (extra != null && extra.getVideo() != null) {
                intent.putExtra("video", (Parcelable) extra.getVideo());
            }
        } else if (targetType.equalsIgnoreCase("sponsored_post")) {
            intent = new Intent(context, SponsoredPostDetailsActivity.class);
            intent.putExtra("sponsored_post_id", itemId);
            if (extra != null && extra.getSponsoredPost() != null) {
                intent.putExtra("sponsored_post", (Parcelable) extra.getSponsoredPost());
            }
        } else if (targetType.equalsIgnoreCase("news")) {
            intent = new Intent(context, NewsDetailsActivity.class);
            intent.putExtra("news_id", itemId);
            if (extra != null && extra.getNews() != null) {
                intent.putExtra("news", (Parcelable) extra.getNews());
            }
        } else if (targetType.equalsIgnoreCase("prediction_points")) {
            intent = new Intent(context, PredictionDetailsActivity.class);
            intent.putExtra("prediction_id", itemId);
            if (extra != null && extra.getPrediction() != null) {
                intent.putExtra("prediction", (Parcelable) extra.getPrediction());
            }
        } else if (targetType.equalsIgnoreCase("prediction_won")) {
            intent = new Intent(context, PredictionWonActivity.class);
            intent.putExtra("prediction_prize_id", itemId);
            intent.putExtra("event_id", eventId);
            if (extra != null && extra.getEvent() != null) {
                intent.putExtra("event", (Parcelable) extra.getEvent());
            }
        } else if (targetType.equalsIgnoreCase("marketplace_item")) {
            intent = new Intent(context, MarketplaceItemDetailsActivity.class);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            // The data is a relative URI carrying only a query, e.g. item 42 gives "?id=42".
            intent.setData(Uri.parse("?id=" + itemId));
        } else if (targetType.equalsIgnoreCase("expo_exhibitor")) {
            intent = new Intent(context, ExhibitorDetailsActivity.class);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse("?id=" + itemId));
        }

        return intent;
    }

    /**
     * Nothing happens while v.E() is false. The id passed to v.H().u().u is the user id as text,
     * e.g. "123", or the stored device id when the user id is 0.
     */
    public static void syncNotificationSettings(final Context context) {

        if (!v.E())
            return;

        long userId = MySeatApiClient.getInstance(context).getUserId();

        String deviceId = userId == 0L ? PrefsStore.getDeviceId(context).toString() : String.valueOf(userId);
        v.H().u().u(deviceId);

        SettingsLoadTask task = new SettingsLoadTask(context, userId);
        // A null result sends nothing.
        task.setListener((NotificationSettings result) -> {
            if (result != null) {
                Set<String> types = result.getKeys();

                Set<String> pushEnabledTypes = new HashSet<>();
                Set<String> pushDisabledTypes = new HashSet<>();

                // bit 2 marks push delivery as enabled for a type
                for (String key : types) {
                    // Each key lands in exactly one of the two sets; it counts as enabled only
                    // when its value has every bit of PUSH_NOTIFICATION set.
                    if ((result.get(key) & NotificationSettings.PUSH_NOTIFICATION) == NotificationSettings.PUSH_NOTIFICATION) {
                        pushEnabledTypes.add(key);
                    } else {
                        pushDisabledTypes.add(key);
                    }
                }

                // Both sets go under the same name, "notification-settings", and c() ends the
                // chain.
                v.H().u().q()
                        .a("notification-settings", pushEnabledTypes)
                        .e("notification-settings", pushDisabledTypes)
                        .c();
            }
        });
        task.execute();
    }

    /**
     * Keeps the Context it was given for the API client and the preferences. A new instance is
     * built for each execute, because an AsyncTask can run only once.
     */
    private static class MarkNotificationReadTask extends AsyncTask<Long, Void, Void> {

        private Context context;

        public MarkNotificationReadTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Long... params) {

            // Cleared first so the static field stops holding this task once it runs.
            pendingReadTask = null;

            try {
                long userId = MySeatApiClient.getInstance(context).getUserId();
                // With user id 0, nothing is fetched and the stored count stays as createIntent
                // left it.
                if (userId == 0)
                    return null;

                // The count since the given notification id replaces the stored count. On
                // MySeatApiException, the error is logged with the context's class name as tag and
                // the count is left unchanged.
                int unreadCount = MySeatApiClient.getInstanceWithTask(context, this).getNotificationCountSince(userId, params[0]);
                PrefsStore.setNotificationCount(context, unreadCount);

            } catch (MySeatApiException ex) {
                Log.e(context.getClass().getSimpleName(), "Error while marking notification " + params[0] + " as read", ex);
            }

            return null;
        }
    }

}
