/*
 * Robolectric tests of the push channel from both sides. answerDart installs a Dart handler that
 * logs every native-to-Dart call in seen and replies according to answer. deliver starts the
 * messaging service with a data message, then runs the loopers until the messaging work is idle.
 * notifications reads what the notification manager shadow holds. Tests cover token reporting
 * through status and tokenChanged, which pushes post notifications and on which channels, tap
 * handling on a running and a cold-started activity, and SIP registration on an incoming-call
 * push.
 */
package com.gartatro.app.push

import android.app.Notification
import android.app.NotificationManager
import com.gartatro.app.MainActivity
import com.gartatro.app.TestApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.DartSide
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val ch = PushPlugin.CHANNEL

    /** Dart's handler on the push channel: records each call and answers with [answer]. */
    private val seen = mutableListOf<Pair<String, Any?>>()
    /**
     * "success" acks the call, "error" replies with code busy, and "later" parks the Result in
     * held; any other value leaves the call unanswered, so tests set this before the call it
     * should affect.
     */
    private var answer = "success"
    /**
     * Results parked by "later", in arrival order, for the test to complete after the fact, e.g.
     * held[0] is the first tap's openLink.
     */
    private val held = mutableListOf<MethodChannel.Result>()
    private fun answerDart(dart: DartSide) = dart.setHandler(ch) { call: MethodCall, result ->
        seen += call.method to call.arguments
        when (answer) {
            "success" -> result.success(null)
            "error" -> result.error("busy", null, null)
            "later" -> held += result
        }
    }

    private fun deliver(data: Map<String, String>) {
        // Robolectric's startCommand(flags = 0, startId = 1) hands the data-message intent to the
        // service the way a started-service delivery would.
        Robolectric.buildService(PushMessagingService::class.java, RemoteMessage.intent(data)).create().startCommand(0, 1)
        // Up to 100 rounds of settling plus a 100 ms idle wait, so at most about 10 s; it returns
        // at the first idle round and does not fail if idleness never comes.
        repeat(100) { TestApp.settle(); if (FirebaseMessaging.awaitIdle(100)) return }
    }

    private fun notifications(): List<Notification> =
        shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun statusStartsATokenRequestAndTokenChangedFollows() {
        val dart = TestApp.dart(TestApp.launch().get())
        answerDart(dart)
        // The first status has no token yet; the token arrives later through tokenChanged.
        assertEquals(mapOf("available" to true, "token" to null), dart.call(ch, "status", null).value())
        FirebaseMessaging.awaitIdle(5000)
        TestApp.settle()
        // single fails if tokenChanged was sent zero times or more than once, so the token is
        // reported exactly once.
        val token = (seen.single { it.first == "tokenChanged" }.second as Map<*, *>)["token"]
        assertNotNull(token)
        assertEquals(mapOf("available" to true, "token" to token), dart.call(ch, "status", null).value())
        // A token change seen by a freshly created service must still reach Dart's handler as
        // tokenChanged.
        Robolectric.buildService(PushMessagingService::class.java).create().get().onNewToken("t2")
        TestApp.settle()
        assertTrue("tokenChanged" to mapOf("token" to "t2") in seen)
        assertTrue(dart.call(ch, "clear", null).isSuccess)
        // After clear, status reports a null token again.
        assertEquals(null, (dart.call(ch, "status", null).value() as Map<*, *>)["token"])
    }

    @Test
    fun dataPushesPostPrivateNotificationsOnTheirChannels() {
        TestApp.launch()
        deliver(mapOf("type" to "message_created", "message_id" to "m1"))
        deliver(mapOf("type" to "call_missed", "call_id" to "c1"))
        deliver(mapOf("type" to "system", "event" to "transfer_failed", "title" to "T"))
        deliver(mapOf("type" to "promo", "title" to "ignored"))
        val posted = notifications()
        // Only the set of channel ids is compared, so several notifications may share a channel,
        // but no other channel may appear.
        assertEquals(setOf("messages", "missed_calls", "system_events"), posted.map { it.channelId }.toSet())
        for (n in posted) {
            assertEquals(Notification.VISIBILITY_PRIVATE, n.visibility)
            // Private visibility plus a public version means the lock screen shows the redacted
            // copy instead of the content.
            assertNotNull(n.publicVersion)
        }
        assertEquals("gartatro://calls/c1",
            shadowOf(posted.single { it.channelId == "missed_calls" }.contentIntent).savedIntent.getStringExtra("com.gartatro.app.extra.DEEP_LINK"))
    }

    @Test
    fun tapOnARunningAppOpensTheLinkAndOnlySuccessClearsIt() {
        val controller = TestApp.launch()
        val dart = TestApp.dart(controller.get())
        answerDart(dart)
        dart.call(ch, "clear", null)
        deliver(mapOf("type" to "message_created", "message_id" to "m7"))
        val intent = shadowOf(notifications().single().contentIntent).savedIntent
        // Dart now fails openLink, so the link must stay pending instead of being dropped.
        answer = "error"
        controller.newIntent(intent)
        TestApp.settle()
        assertEquals("openLink" to mapOf("link" to "gartatro://messages/m7"), seen.single())
        // The extra is stripped from the intent itself, so redelivering the same intent below
        // sends nothing new.
        assertFalse(intent.hasExtra("com.gartatro.app.extra.DEEP_LINK"))
        controller.newIntent(intent)
        TestApp.settle()
        assertEquals(1, seen.size)
        // The link whose openLink failed is still handed out by takeLaunchLink.
        assertEquals("gartatro://messages/m7", dart.call(ch, "takeLaunchLink", null).value())

        answer = "later"
        tap("m8", controller)
        tap("m9", controller)
        // Completing the m8 call succeeds late, after m9 was tapped, and must not clear the newer
        // m9 link.
        held[0].success(null)
        assertEquals("gartatro://messages/m9", dart.call(ch, "takeLaunchLink", null).value())
        answer = "success"
        tap("m10", controller)
        // With success replies the pending link is cleared, so nothing is left to take.
        assertNull(dart.call(ch, "takeLaunchLink", null).value())
    }

    private fun tap(id: String, controller: ActivityController<MainActivity>) {
        deliver(mapOf("type" to "message_created", "message_id" to id))
        // single requires exactly one notification to be showing after each delivery.
        controller.newIntent(shadowOf(notifications().single().contentIntent).savedIntent)
        TestApp.settle()
    }

    @Test
    fun tapOnAColdStartKeepsTheLinkForTakeLaunchLink() {
        TestApp.launch()
        deliver(mapOf("type" to "call_missed", "call_id" to "c9"))
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        TestApp.reset()
        // A new activity is built directly from the tap intent, as on a cold start, with no
        // newIntent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        TestApp.settle()
        val dart = TestApp.dart(activity)
        assertEquals("gartatro://calls/c9", dart.call(ch, "takeLaunchLink", null).value())
        // The launch link is handed out once; a second take gives null.
        assertNull(dart.call(ch, "takeLaunchLink", null).value())
    }

    @Test
    fun incomingCallRegistersTheLineUnlessStale() {
        val dart = TestApp.dart(TestApp.launch().get())
        val creds = mapOf("username" to "u", "password" to "p", "domain" to "sip.example",
            "expiresAt" to "2099-01-01T00:00:00Z")
        assertTrue(dart.call("com.gartatro.app/telephony", "setCredentials", creds).also { TestApp.settle() }.isSuccess)
        // Storing credentials alone does not register the line.
        assertFalse(FarEnd.registered())
        val now = System.currentTimeMillis()
        // sent_at is 600_000 ms (ten minutes) in the past, so the push counts as stale and no
        // registration happens.
        deliver(mapOf("type" to "incoming_call", "call_id" to "x1", "sent_at" to "${now - 600_000}"))
        assertFalse(FarEnd.registered())
        // sent_at is now and the window is 5 s, so this push registers the line.
        deliver(mapOf("type" to "incoming_call", "call_id" to "x2", "sent_at" to "$now", "register_within_s" to "5"))
        assertTrue(FarEnd.registered())
    }
}
