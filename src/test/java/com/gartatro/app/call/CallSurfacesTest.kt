/*
 * Drives the call surfaces end to end under Robolectric. Each test registers a line with line(),
 * then has the simulated far end send an INVITE through ring() or dials over the Dart channel.
 * TestApp.settle() runs the threads and later() moves the main clock, and the test then checks
 * Telecom's Connection, notifications, wake locks, IncomingCallActivity and the SIP responses
 * FarEnd recorded. Telecom runs in MANUAL request mode so each test decides when a call is
 * allowed. EndpointRequests stands in for Connection's endpoint request so a test can read which
 * endpoint the app asked for.
 */
package com.gartatro.app.call

import android.Manifest.permission.RECORD_AUDIO
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.PowerManager
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.ViewGroup
import android.widget.TextView
import com.gartatro.app.MainActivity
import com.gartatro.app.TestApp
import com.gartatro.app.sip.AudioRouteType
import com.gartatro.app.sip.SipManager
import com.gartatro.app.telecom.GartatroConnection
import io.flutter.plugin.common.DartSide
import java.time.Duration
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowConnection
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode

/** Telecom's side of a Connection's endpoint request: the endpoint asked for. */
@Implements(Connection::class)
class EndpointRequests : ShadowConnection() {
    /**
     * Set by each requestCallEndpointChange, which records the endpoint and does nothing else.
     */
    var requested: CallEndpoint? = null
    @Implementation fun requestCallEndpointChange(e: CallEndpoint, x: Executor, r: OutcomeReceiver<Void, CallEndpointException>) {
        requested = e
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [com.gartatro.app.PermittingTelecom::class, EndpointRequests::class])
class CallSurfacesTest {
    /**
     * Method channel Dart uses here for setCredentials, register, makeCall, setAudioRoute and
     * requestPermission.
     */
    private val tel = "com.gartatro.app/telephony"
    /**
     * How the caller +989121234567 must appear: a leading 0, grouped 4-3-4, in Persian digits.
     */
    private val number = "۰۹۱۲ ۱۲۳ ۴۵۶۷"
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var dart: DartSide
    private val telecom get() = shadowOf(TestApp.app.getSystemService(TelecomManager::class.java))
    private val nm get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java))

    /** On a phone with an earpiece, a speaker and a proximity sensor: MainActivity up, the line registered through
     * the telephony channel; Telecom answers by hand. */
    private fun line(mic: Boolean = true) {
        // Lets the app take its proximity wake lock, checked later under the acme:proximity tag.
        shadowOf(TestApp.app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val audio = shadowOf(TestApp.app.getSystemService(AudioManager::class.java))
        val device = { type: Int -> AudioDeviceInfoBuilder.newBuilder().setType(type).build() }
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)))
        // Output starts on the earpiece, with the speaker also offered as a communication device.
        audio.setAvailableCommunicationDevices(
            listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        main = TestApp.launch()
        if (mic) shadowOf(TestApp.app).grantPermissions(RECORD_AUDIO)
        // MANUAL holds each Telecom call request until the test calls allowIncomingCall or
        // allowOutgoingCall, and outgoing calls are permitted so makeCall can reach Telecom.
        telecom.setCallRequestMode(CallRequestMode.MANUAL)
        telecom.setIsOutgoingCallPermitted(true)
        dart = TestApp.dart(main.get())
        // Credentials must reach the app before register, and settle lets registration finish on
        // the SIP and main threads.
        dart.call(tel, "setCredentials", mapOf("username" to "1001", "password" to "pw",
            "domain" to "sip.example.com", "expiresAt" to "2099-01-01T00:00:00Z"))
        dart.call(tel, "register", null)
        TestApp.settle()
    }

    /** An INVITE from +989121234567, let through by Telecom: its Call-ID and the Connection. */
    private fun ring(): Pair<String, GartatroConnection> {
        // The X-Gartatro-Kind header sets the call kind, which is shown as the direct-call label.
        val id = FarEnd.invite("sip:+989121234567@sip.example.com", null, "X-Gartatro-Kind: direct")
        TestApp.settle()
        return id to telecom.allowIncomingCall(telecom.lastIncomingCall) as GartatroConnection
    }

    private fun later(ms: Long) {
        // Moves the main looper's clock so delayed posts fire, then settles the threads those
        // posts start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        TestApp.settle()
    }

    private fun call() = nm.getNotification(CallNotification.ID_CALL)
    private fun title(n: Notification?) = n?.extras?.getString(Notification.EXTRA_TITLE)
    private fun screen(intent: PendingIntent) =
        Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(intent).savedIntent).setup().get()
    private fun views(screen: IncomingCallActivity) =
        (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
    /**
     * Only the newest wake lock is looked at, so a test must read a lock before another is
     * created; a tag mismatch gives null.
     */
    private fun lock(tag: String) = ShadowPowerManager.getLatestWakeLock().takeIf { shadowOf(it).tag == tag }

    @Test
    fun incomingCallRingsThroughTelecomThenNotifies() {
        line()
        val (_, connection) = ring()
        assertEquals(Connection.STATE_RINGING, connection.state)
        assertTrue(lock("gartatro:ringing")!!.isHeld)
        // While ringing, the wake lock is held but no notification exists yet. After 1500 ms it
        // appears as an insistent CallStyle notification with a full-screen intent.
        assertNull(call())

        later(1_500)
        val n = call()
        assertEquals(number, title(n))
        assertEquals("تماس مستقیم", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CallStyle::class.java.name, n.extras.getString(Notification.EXTRA_TEMPLATE))
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component!!.className)
        // Action order matters, since other tests use index 0 to decline and index 1 to answer.
        assertEquals(listOf(CallNotification.ACTION_DECLINE, CallNotification.ACTION_ANSWER),
            n.actions.map { shadowOf(it.actionIntent).savedIntent.action })
    }

    @Test
    fun withoutNotificationsTelecomsIncomingUiLaunchesTheScreen() {
        line()
        // With notifications off, Telecom's onShowIncomingCallUi starts IncomingCallActivity
        // itself and passes the SIP Call-ID as callId.
        nm.setNotificationsEnabled(false)
        val (id, connection) = ring()
        connection.onShowIncomingCallUi()
        TestApp.settle()
        val started = shadowOf(TestApp.app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, started.component!!.className)
        assertEquals(id, started.getStringExtra("callId"))
    }

    @Test
    fun incomingScreenShowsTheCallAndAnswersOnceTheMicIsGranted() {
        line(mic = false)
        val (id, _) = ring()
        later(1_500)
        val screen = screen(call().fullScreenIntent)
        val root = views(screen)
        // The content root's first two children are the caller text and the kind label, and the
        // third is the button row.
        val (name, label) = (0..1).map { root.getChildAt(it) as TextView }
        assertEquals(listOf(number, "تماس مستقیم"), listOf(name.text, label.text).map { it.toString() })
        assertEquals(listOf(CallTexts.INK, CallTexts.MUTED), listOf(name.currentTextColor, label.currentTextColor))
        // The name uses the app's Bold font from CallTexts, not the system bold face.
        assertEquals(CallTexts.INSTANCE.font(screen, "Bold"), name.typeface)
        assertTrue(name.typeface != android.graphics.Typeface.DEFAULT_BOLD)
        assertTrue(shadowOf(screen).showWhenLocked && shadowOf(screen).turnScreenOn)

        (root.getChildAt(2) as ViewGroup).getChildAt(1).performClick()
        // Tapping answer without RECORD_AUDIO asks for it first, so the far end has still seen
        // only 180 Ringing. The 200 OK goes out only once the grant arrives, and then the screen
        // finishes.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
        TestApp.settle()
        assertEquals(listOf("180"), FarEnd.received(id))

        shadowOf(TestApp.app).grantPermissions(RECORD_AUDIO)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        TestApp.settle()
        assertEquals(listOf("180", "200"), FarEnd.received(id))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun answerFromTheNotificationGoesOngoingUntilTheCallEnds() {
        line()
        val (id, connection) = ring()
        later(1_500)
        val ringing = lock("gartatro:ringing")!!
        val ended = mutableListOf<String>()
        // install returns the coordinator, whose endListeners receive each ended Call-ID.
        CallCoordinator.install(TestApp.app).endListeners.add { ended.add(it) }

        // The answer action's PendingIntent opens IncomingCallActivity, which answers and
        // finishes.
        val screen = screen(call().actions[1].actionIntent)
        TestApp.settle()
        assertTrue(screen.isFinishing)
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        assertFalse(ringing.isHeld)
        // Answering releases the ringing lock, moves the notification to the ongoing channel and
        // takes the proximity lock.
        assertEquals(CallNotification.CH_ONGOING, call().channelId)
        assertEquals(number, title(call()))
        assertTrue(lock("acme:proximity")!!.isHeld)

        // A remote hangup ends with REMOTE, clears every notification, notifies the listener once
        // and releases the proximity lock.
        FarEnd.hangup(id)
        TestApp.settle()
        assertEquals(DisconnectCause.REMOTE, connection.disconnectCause.code)
        assertTrue(nm.allNotifications.isEmpty())
        assertEquals(listOf(id), ended)
        assertFalse(lock("acme:proximity")!!.isHeld)
    }

    @Test
    fun notificationButtonsDeclineAndHangUp() {
        line()
        val (declined, first) = ring()
        later(1_500)
        val screen = screen(call().fullScreenIntent)
        // Declining sends 486 after the 180 and finishes the screen that is already open.
        call().actions[0].actionIntent.send()
        TestApp.settle()
        assertEquals(listOf("180", "486"), FarEnd.received(declined))
        assertEquals(DisconnectCause.REJECTED, first.disconnectCause.code)
        assertTrue(screen.isFinishing)

        val (answered, second) = ring()
        second.onAnswer()
        TestApp.settle()
        // An ongoing call's notification has a single action, which hangs up with BYE.
        call().actions.single().actionIntent.send()
        TestApp.settle()
        assertEquals("BYE", FarEnd.received(answered).last())
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun telecomDrivesTheConnectionAndItsRoutes() {
        line()
        val (id, connection) = ring()
        later(1_500)
        // Silencing drops FLAG_INSISTENT from the ringing notification.
        connection.onSilence()
        TestApp.settle()
        assertEquals(0, call().flags and Notification.FLAG_INSISTENT)

        val uuid = { n: Int -> ParcelUuid.fromString("00000000-0000-0000-0000-00000000000$n") }
        val earpiece = CallEndpoint("earpiece", CallEndpoint.TYPE_EARPIECE, uuid(1))
        val speaker = CallEndpoint("speaker", CallEndpoint.TYPE_SPEAKER, uuid(2))
        // Supplies the endpoints Telecom offers, and the later setAudioRoute earpiece request
        // resolves to this earpiece object.
        connection.onAvailableCallEndpointsChanged(listOf(earpiece, speaker))
        connection.onAnswer()
        TestApp.settle()
        assertEquals(Connection.STATE_ACTIVE, connection.state)

        // Hold and unhold reach the far end and move the Connection between HOLDING and ACTIVE.
        connection.onHold()
        TestApp.settle()
        assertTrue(FarEnd.held(id))
        assertEquals(Connection.STATE_HOLDING, connection.state)
        connection.onUnhold()
        TestApp.settle()
        assertFalse(FarEnd.held(id))
        assertEquals(Connection.STATE_ACTIVE, connection.state)

        // Routing works both ways: Telecom's endpoint change sets SipManager's audio route, and a
        // Dart route request becomes a Connection endpoint request.
        connection.onCallEndpointChanged(speaker)
        TestApp.settle()
        assertEquals(AudioRouteType.SPEAKER, SipManager.get(TestApp.app).audio.current)
        dart.call(tel, "setAudioRoute", mapOf("route" to "earpiece"))
        TestApp.settle()
        assertEquals(earpiece, Shadow.extract<EndpointRequests>(connection).requested)

        // A local disconnect sends BYE and ends with LOCAL.
        connection.onDisconnect()
        TestApp.settle()
        assertEquals("BYE", FarEnd.received(id).last())
        assertEquals(DisconnectCause.LOCAL, connection.disconnectCause.code)
    }

    @Test
    fun outgoingCallDialsThroughTelecomsConnection() {
        line()
        // makeCall places no SIP call until Telecom allows the outgoing call, and the Dart result
        // then carries the Call-ID.
        val placed = dart.call(tel, "makeCall", mapOf("number" to "09121234567"))
        TestApp.settle()
        assertNull(FarEnd.lastCall())
        val connection = telecom.allowOutgoingCall(telecom.lastOutgoingCall) as GartatroConnection
        TestApp.settle()
        val callId = FarEnd.lastCall()
        assertEquals(callId, placed.value())
        assertEquals(Connection.STATE_DIALING, connection.state)
        FarEnd.answer(callId)
        TestApp.settle()
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        FarEnd.hangup(callId)
        TestApp.settle()

        // When Telecom refuses the request, makeCall fails with busy.
        telecom.setCallRequestMode(CallRequestMode.DENY_ALL)
        val refused = dart.call(tel, "makeCall", mapOf("number" to "09121234567"))
        TestApp.settle()
        assertEquals("busy", refused.errorCode())

        // If Telecom neither allows nor refuses, nothing is dialled at first. Within 2000 ms the
        // app dials anyway and returns the far end's newest Call-ID.
        telecom.setCallRequestMode(CallRequestMode.MANUAL)
        val direct = dart.call(tel, "makeCall", mapOf("number" to "09121234567"))
        TestApp.settle()
        assertEquals(callId, FarEnd.lastCall())
        later(2_000)
        assertEquals(FarEnd.lastCall(), direct.value())
    }

    @Test
    fun ongoingCallTapShowsMainActivityOverTheLockScreen() {
        line()
        val (id, connection) = ring()
        connection.onAnswer()
        TestApp.settle()
        // Delivering the ongoing notification's content intent shows MainActivity over the lock
        // screen until the call ends.
        main.newIntent(shadowOf(call().contentIntent).savedIntent)
        val activity = shadowOf(main.get())
        assertTrue(activity.showWhenLocked && activity.turnScreenOn)
        FarEnd.hangup(id)
        TestApp.settle()
        assertFalse(activity.showWhenLocked || activity.turnScreenOn)

        // With the mic denied, Dart's requestPermission waits for the activity's permission result
        // and answers true once it is granted.
        shadowOf(TestApp.app).denyPermissions(RECORD_AUDIO)
        val granted = dart.call(tel, "requestPermission", mapOf("permission" to "microphone"))
        val asked = activity.lastRequestedPermission
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(true, granted.value())
    }

    @Test
    fun onlyUnansweredUndeclinedCallsAreMissed() {
        line()
        val missed = { nm.allNotifications.filter { it.channelId == CallNotification.CH_MISSED } }
        // A caller who hangs up before any answer or decline leaves a missed notification whose
        // text is the number.
        val (cancelled, _) = ring()
        FarEnd.hangup(cancelled)
        TestApp.settle()
        assertEquals(listOf(number), missed().map { it.extras.getString(Notification.EXTRA_TEXT) })

        ring()
        later(1_500)
        (views(screen(call().fullScreenIntent)).getChildAt(2) as ViewGroup).getChildAt(0).performClick()
        // Declining from the screen's first button, rejecting through Telecom, answering then
        // hanging up, and a refused outgoing call each add no missed notification.
        TestApp.settle()
        ring().second.onReject()
        TestApp.settle()
        val (answered, connection) = ring()
        connection.onAnswer()
        TestApp.settle()
        FarEnd.hangup(answered)
        TestApp.settle()
        dart.call(tel, "makeCall", mapOf("number" to "09121234567"))
        later(2_000)
        FarEnd.refuse(FarEnd.lastCall(), 486, "Busy Here")
        TestApp.settle()
        assertEquals(1, missed().size)
    }

    @Test
    fun oneCallAtATime() {
        line()
        // While a call is active, a second INVITE gets only 486 and never reaches Telecom, and
        // makeCall fails with busy.
        ring().second.onAnswer()
        TestApp.settle()
        val second = FarEnd.invite("sip:1002@sip.example.com", null)
        TestApp.settle()
        assertEquals(listOf("486"), FarEnd.received(second))
        assertEquals(1, telecom.allIncomingCalls.size)
        val dialled = dart.call(tel, "makeCall", mapOf("number" to "1003"))
        TestApp.settle()
        assertEquals("busy", dialled.errorCode())
    }
}
