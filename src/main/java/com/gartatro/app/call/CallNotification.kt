/*
 * Builds every call-related notification the app posts, and the channels they post to. Each
 * builder targets one of the channel ids that ensureChannels creates. Button and tap
 * PendingIntents lead to one of three places: decline and hang-up go as broadcasts to
 * CallActionReceiver, answer and full-screen go to IncomingCallActivity, and app-open goes to
 * MainActivity. Intents that reach MainActivity can carry fromCallToken, a random value fixed once
 * per process. isTrustedFromCall checks it later. showAlert and showMissed post through
 * safeNotify, which turns a failing notify into a false result.
 */
package com.gartatro.app.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import com.gartatro.app.MainActivity
import com.gartatro.app.R
import com.gartatro.app.sip.CallDetails
import java.util.UUID

/**
 * سازندهٔ نوتیفیکیشن‌های تماس:
 *  - تماس ورودی: [setFullScreenIntent] به صفحهٔ زنگ ([IncomingCallActivity]) با دکمه‌های «رد» و «پاسخ».
 *  - زنگ/ویبرهٔ سیستمی روی کانال تماس ورودی.
 *  - تماس جاری: CallStyle با «پایان تماس».
 */
object CallNotification {
    /**
     * Once Android creates a channel, its importance, sound and vibration belong to the user, so
     * editing them in ensureChannels does not change a channel that already exists under the same
     * id.
     */
    const val CH_INCOMING = "calls_incoming_v1"
    const val CH_ONGOING = "calls_ongoing"
    const val CH_ALERT = "line_alert"
    const val CH_MISSED = "calls_missed"
    // آمادگی پس‌زمینه: اعلان دائمی با کمترین اهمیت، بدون صدا و ویبره.
    const val CH_STANDBY = "standby"

    /**
     * Fixed ids make a repost replace the earlier notification. ID_CALL is 7101, between these
     * two, and missed-call ids start at 7200, so none of these collide.
     */
    const val ID_STANDBY = 7100
    const val ID_ALERT = 7102

    /** کانال‌های نوتیفیکیشن (idempotent) */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Creating a channel whose id already exists leaves the user's settings in place, so this
        // can run on every start.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(CH_INCOMING, "تماس ورودی", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "تماس‌هایی که منشی به شما منتقل می‌کند"
                    setSound(soundUri, AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // The pattern alternates off and on in milliseconds, starting with off: 0 off,
                    // 800 vibrate, 600 pause, 800 vibrate, 600 pause.
                    enableVibration(true); vibrationPattern = longArrayOf(0, 800, 600, 800, 600)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                    setBypassDnd(false)
                },
                NotificationChannel(CH_ONGOING, "تماس جاری", NotificationManager.IMPORTANCE_LOW).apply {
                    // Silent, so reposts of the ongoing notification during a call do not alert
                    // again.
                    setSound(null, null); enableVibration(false)
                },
                NotificationChannel(CH_MISSED, "تماس ازدست‌رفته", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_STANDBY, "آماده برای دریافت تماس", NotificationManager.IMPORTANCE_MIN).apply {
                    description = "اعلان دائمی تا اندروید اتصال خط را قطع نکند"
                    setSound(null, null); enableVibration(false); setShowBadge(false)
                },
                NotificationChannel(CH_ALERT, "وضعیت خط", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    setShowBadge(false)
                },
            ),
        )
    }

    // آیا اعلان‌ها روشن‌اند و کانال تماس ورودی خاموش نشده است؟
    fun canRing(context: Context): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.areNotificationsEnabled()) return false
        // If the channel has not been created yet, getNotificationChannel gives null, and null !=
        // IMPORTANCE_NONE, so the result is true.
        return nm.getNotificationChannel(CH_INCOMING)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun cancelAlert(context: Context) {
        context.getSystemService(NotificationManager::class.java).cancel(ID_ALERT)
    }

    const val ACTION_ANSWER = "com.gartatro.app.action.ANSWER"
    const val ACTION_DECLINE = "com.gartatro.app.action.DECLINE"
    const val ACTION_HANGUP = "com.gartatro.app.action.HANGUP"
    const val EXTRA_CALL_ID = "callId"
    const val EXTRA_FROM_CALL = "fromCall"
    const val EXTRA_FROM_CALL_TOKEN = "fromCallToken"
    private const val ID_MISSED_BASE = 7200
    const val ID_CALL = 7101

    /**
     * Created once, when the object first initializes. Intents marked by an earlier process carry
     * a different token and fail the check.
     */
    private val fromCallToken = UUID.randomUUID().toString()

    // PendingIntent دکمه‌های نوتیفیکیشن: Decline/Hangup مستقیم به [CallActionReceiver]
    // و Answer از طریق [IncomingCallActivity].
    private fun flags() =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    /**
     * A PendingIntent is matched by request code, component and action, not by extras. With
     * FLAG_UPDATE_CURRENT, a second call reuses the same PendingIntent and overwrites callId, so
     * only the latest call's id is delivered.
     */
    private fun actionBroadcast(ctx: Context, action: String, callId: String, requestCode: Int) =
        PendingIntent.getBroadcast(
            ctx, requestCode,
            Intent(ctx, CallActionReceiver::class.java).setAction(action).putExtra(EXTRA_CALL_ID, callId),
            flags(),
        )
    /**
     * Request code 1 with no action and code 2 with ACTION_ANSWER stay two separate
     * PendingIntents. The activity can tell a full-screen launch from a press of the answer
     * button.
     */
    private fun incomingActivity(ctx: Context, callId: String, action: String?, requestCode: Int) =
        PendingIntent.getActivity(
            ctx, requestCode,
            Intent(ctx, IncomingCallActivity::class.java).apply {
                // A PendingIntent started from outside an activity needs NEW_TASK. NO_USER_ACTION
                // keeps the launch from being treated as a user leaving the current activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                putExtra(EXTRA_CALL_ID, callId)
                if (action != null) setAction(action)
            },
            flags(),
        )

    /** نوتیفیکیشن تماس ورودی (ongoing و insistent). */
    fun incoming(context: Context, call: CallDetails, callStyle: Boolean = true): Notification {
        val answerFullScreen = incomingActivity(context, call.callId, null, 1)
        val answerSemantic = incomingActivity(context, call.callId, ACTION_ANSWER, 2)
        val decline = actionBroadcast(context, ACTION_DECLINE, call.callId, 3)
        val builder = Notification.Builder(context, CH_INCOMING)
            .setSmallIcon(R.drawable.ic_stat_gartatro)
            .setContentTitle(title(call))
            .setContentText(call.summary ?: CallTexts.INSTANCE.kindLabel(call.kind))
            .setCategory(Notification.CATEGORY_CALL)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false).setShowWhen(false)
            .setContentIntent(answerFullScreen)
            .setFullScreenIntent(answerFullScreen, true)
            .setColor(0xFF0654C8.toInt())
        // CallStyle exists only from API 31. Below that, or when callStyle is false, two plain
        // actions are added, decline first and then answer.
        if (callStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder()
                .setName(title(call)).setImportant(true).build()
            val style = Notification.CallStyle.forIncomingCall(caller, decline, answerSemantic)
            builder.setStyle(style)
        } else {
            builder.addAction(Notification.Action.Builder(null, "رد", decline).build())
            builder.addAction(Notification.Action.Builder(null, "پاسخ", answerSemantic).build())
        }
        // FLAG_INSISTENT repeats the channel sound until the notification is cancelled or the
        // shade is opened.
        return builder.build().apply { flags = flags or Notification.FLAG_INSISTENT }
    }

    // فقط Intentهایی معتبرند که با توکن همین پروسه علامت خورده باشند.
    fun isTrustedFromCall(intent: Intent?): Boolean =
        isTrustedFromCall(
            intent != null && intent.getBooleanExtra(EXTRA_FROM_CALL, false),
            intent?.getStringExtra(EXTRA_FROM_CALL_TOKEN),
            fromCallToken,
        )

    /**
     * All three conditions must hold. For example, fromCall true with a null token gives false,
     * and so does a token from another process.
     */
    internal fun isTrustedFromCall(fromCall: Boolean, token: String?, expected: String): Boolean =
        fromCall && token != null && token == expected

    /**
     * With valid=false the extra is written as false and no token is added. This overwrites an
     * earlier true, so the intent later fails isTrustedFromCall.
     */
    fun markFromCall(intent: Intent, valid: Boolean = true): Intent {
        intent.putExtra(EXTRA_FROM_CALL, valid)
        if (valid) intent.putExtra(EXTRA_FROM_CALL_TOKEN, fromCallToken)
        return intent
    }

    /** نوتیفیکیشن تماس جاری (کرنومتر + پایان تماس). */
    fun ongoing(context: Context, call: CallDetails, callStyle: Boolean): Notification {
        val end = actionBroadcast(context, ACTION_HANGUP, call.callId, 4)
        // This is the only open-app intent built with fromCall true, so tapping the ongoing call
        // reaches MainActivity as trusted.
        val open = openAppIntent(context, 5, true)
        val builder = Notification.Builder(context, CH_ONGOING)
            .setSmallIcon(R.drawable.ic_stat_gartatro)
            .setContentTitle(title(call)).setContentText("در حال مکالمه")
            .setCategory(Notification.CATEGORY_CALL).setOngoing(true).setUsesChronometer(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(open).setColor(0xFF0654C8.toInt())
        if (callStyle && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val caller = Person.Builder().setName(title(call)).build()
            builder.setStyle(Notification.CallStyle.forOngoingCall(caller, end))
        } else {
            builder.addAction(Notification.Action.Builder(null, "پایان تماس", end).build())
        }
        return builder.build()
    }

    /**
     * With SINGLE_TOP, an existing MainActivity at the top of its task gets the intent through
     * onNewIntent instead of a new instance.
     */
    fun openAppIntent(context: Context, requestCode: Int, fromCall: Boolean): PendingIntent =
        PendingIntent.getActivity(
            context, requestCode,
            markFromCall(Intent(context, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ), fromCall),
            flags(),
        )

    /**
     * Any Exception from notify is logged and reported as false instead of being thrown to the
     * caller.
     */
    fun safeNotify(context: Context, id: Int, n: Notification): Boolean {
        return try {
            context.getSystemService(NotificationManager::class.java).notify(id, n)
            true
        } catch (error: Exception) {
            Log.w("GartatroCall", "notify $id failed: ${error.message}")
            false
        }
    }

    fun showAlert(context: Context, title: String, text: String) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val notification = Notification.Builder(context, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat_gartatro).setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
            .setContentIntent(openAppIntent(context, 8, false)).setColor(0xFF0654C8.toInt())
            .build()
        // Every alert shares ID_ALERT, so a new one replaces the previous one, and cancelAlert
        // removes it.
        safeNotify(context, ID_ALERT, notification)
    }

    /** نوتیفیکیشن «تماس ازدست‌رفته». */
    fun showMissed(context: Context, call: CallDetails) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // If notifications are disabled, this returns without posting; showAlert has no such
        // check.
        if (!nm.areNotificationsEnabled()) return
        val notification = Notification.Builder(context, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_gartatro).setContentTitle("تماس ازدست‌رفته")
            .setContentText(
                listOfNotNull(title(call), call.summary).joinToString(" · "),
            )
            .setCategory(Notification.CATEGORY_MISSED_CALL).setAutoCancel(true)
            .setContentIntent(openAppIntent(context, 6, false)).setColor(0xFF0654C8.toInt())
            .build()
        // hashCode and 0xFF gives 0..255, so the ids range from 7200 to 7455. For example, a
        // hashCode of -1 gives 255, so id 7455. Two calls with the same low byte share an id, and
        // the later one replaces the earlier.
        safeNotify(context, ID_MISSED_BASE + (call.callId.hashCode() and 0xFF), notification)
    }

    /** اعلان پس‌زمینهٔ آمادگی برای دریافت تماس. */
    fun standby(context: Context, text: String): Notification =
        Notification.Builder(context, CH_STANDBY)
            .setSmallIcon(R.drawable.ic_stat_gartatro)
            .setContentTitle("یوتالاین").setContentText(text)
            .setOngoing(true).setShowWhen(false)
            .setContentIntent(openAppIntent(context, 7, false))
            .setColor(0xFF0654C8.toInt())
            .build()

    /**
     * The caller name is used when present. Otherwise the remote number is formatted by CallTexts.
     */
    fun title(call: CallDetails) = call.callerName ?: CallTexts.INSTANCE.displayNumber(call.remoteNumber)
}
