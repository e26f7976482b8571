/*
 * Turns an incoming data push into a system notification. show first checks that notifications are
 * enabled, then creates any missing channels. It picks the channel, title and body from the push
 * type and posts through CallNotification.safeNotify. Missed-call and message pushes get fixed
 * text. Any other type goes to the system channel with the push's own title and body, or fixed
 * fallbacks when those are null. Tapping the notification opens MainActivity with the push's deep
 * link as an extra.
 */
package com.gartatro.app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartatro.app.MainActivity;
import com.gartatro.app.R;
import com.gartatro.app.call.CallNotification;
import com.gartatro.app.call.CallTexts;

import kotlin.Triple;

import java.util.ArrayList;
import java.util.List;

public final class DataPushNotifier {
    /**
     * Channel ids are looked up by id in ensureChannels, so renaming one registers a new channel
     * and leaves the old one in place.
     */
    public static final String CH_MESSAGES = "messages";
    public static final String CH_MISSED = "missed_calls";
    public static final String CH_SYSTEM = "system_events";
    private static final String TAG = "TavoraPush";
    public static final DataPushNotifier INSTANCE = new DataPushNotifier();

    private DataPushNotifier() {
    }

    // Registers only the channels that do not exist yet.
    private final void ensureChannels(NotificationManager manager) {
        // Built fresh on each call, but only those whose id is not yet registered are handed to
        // the manager, so existing channels are left untouched.
        NotificationChannel[] channels = new NotificationChannel[3];
        // Importance only takes effect when a channel is first created: missed calls get high
        // importance, the other two default.
        channels[0] = new NotificationChannel(CH_MISSED, "تماس\u200cهای ازدست\u200cرفته", NotificationManager.IMPORTANCE_HIGH);
        channels[0].setDescription("تماسی که منشی به شما داد و پاسخ داده نشد.");
        channels[1] = new NotificationChannel(CH_MESSAGES, "پیغام\u200cهای تازه", NotificationManager.IMPORTANCE_DEFAULT);
        channels[1].setDescription("پیغامی که منشی برای شما گرفته است.");
        channels[2] = new NotificationChannel(CH_SYSTEM, "اطلاع\u200cرسانی\u200cهای تاورا", NotificationManager.IMPORTANCE_DEFAULT);
        channels[2].setDescription("مثلاً انتقال تماسی که به همکار نرسید.");

        List<NotificationChannel> missing = new ArrayList<>();
        for (NotificationChannel channel : channels) {
            if (manager.getNotificationChannel(channel.getId()) == null) {
                missing.add(channel);
            }
        }

        // Skips the platform call entirely when every channel already exists.
        if (!missing.isEmpty()) {
            manager.createNotificationChannels(missing);
        }
    }

    public final boolean show(Context context, DataPush push) {
        // Uses the application context so the pending intent and builders do not hold on to a
        // caller's activity.
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Returns false without creating channels or posting anything when the user has turned
        // notifications off.
        if (!manager.areNotificationsEnabled()) {
            return false;
        } else {
            // Channels must exist before posting, or the platform drops the notification.
            this.ensureChannels(manager);
            // Channel id, title and body of the notification.
            Triple content;
            // The constant is compared first, so a null type is not matched here and falls through
            // to the system branch.
            if (DataPush.TYPE_MISSED.equals(push.getType())) {
                content = new Triple(CH_MISSED, "تماس ازدست\u200cرفته", "تماسی که منشی به شما داد پاسخ داده نشد.");
            } else if (DataPush.TYPE_MESSAGE.equals(push.getType())) {
                content = new Triple(CH_MESSAGES, "پیغام تازه دارید", "منشی برایتان پیغام گرفته است.");
            } else {
                // Null title or body falls back to fixed text, so a push with neither still shows
                // something.
                String title = push.getTitle();
                if (title == null) {
                    title = "تاورا";
                }

                String body = push.getBody();
                if (body == null) {
                    body = "اطلاع تازه\u200cای دارید.";
                }

                content = new Triple(CH_SYSTEM, title, body);
            }

            // Serves as both the pending intent request code and the notification id. A repeated
            // id replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its deep-link
            // extra.
            int notificationId = push.getNotificationId();
            // NEW_TASK is needed to start an activity from the application context. SINGLE_TOP
            // reuses MainActivity when it is already on top. A null deep link is stored as a null
            // extra.
            Intent intent = (new Intent(app, MainActivity.class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("com.gartatro.app.extra.DEEP_LINK", push.getDeepLink());
            // FLAG_IMMUTABLE is required for pending intents on newer Android versions.
            PendingIntent pendingIntent = PendingIntent.getActivity(app, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String channelId = (String) content.getFirst();
            // Generic version shown on the lock screen instead of the private content.
            Notification publicVersion = (
                    new Notification.Builder(app, channelId))
                    .setSmallIcon(R.drawable.ic_stat_gartatro).setContentTitle("تاورا").setContentText("اطلاع تازه\u200cای دارید.").setColor(CallTexts.BRAND).build();
            // Private visibility: the lock screen shows publicVersion instead of the title
            // and body.
            Notification notification = (
                    new Notification.Builder(app, channelId))
                    .setSmallIcon(R.drawable.ic_stat_gartatro).setContentTitle((String) content.getSecond()).setContentText((String) content.getThird()).setStyle((new Notification.BigTextStyle()).bigText((String) content.getThird()))
                    .setCategory(DataPush.TYPE_MISSED.equals(push.getType()) ? Notification.CATEGORY_MISSED_CALL : (DataPush.TYPE_MESSAGE.equals(push.getType()) ? Notification.CATEGORY_MESSAGE : Notification.CATEGORY_STATUS))
                    .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(publicVersion).setAutoCancel(true).setContentIntent(pendingIntent).setColor(CallTexts.BRAND).build();
            // Logs only the type, not the title or body.
            Log.i(TAG, "data push shown: " + push.getType());
            // The outcome of show is whatever safeNotify reports.
            return CallNotification.INSTANCE.safeNotify(app, notificationId, notification);
        }
    }
}
