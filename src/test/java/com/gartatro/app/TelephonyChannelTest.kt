/*
 * Exercises the telephony method channel and its event stream end to end under Robolectric. FarEnd
 * answers as registrar and remote party, and PermittingTelecom shadows Telecom. Each test launches
 * MainActivity with the microphone granted and outgoing calls permitted. It starts listening on
 * the event channel before anything else happens, so every event lands in events. Helpers call a
 * method and then settle pending work, filter events by type, and reduce them to short lists, such
 * as registration strings or call phases, for the assertions to compare.
 */
package com.gartatro.app

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telecom.TelecomManager
import com.gartatro.app.service.StandbyService
import com.gartatro.app.sip.SipCredentialsStore
import io.flutter.plugin.common.DartSide
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder

/** Every method of com.gartatro.app/telephony as Dart calls it, with the far side played by FarEnd. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermittingTelecom::class])
class TelephonyChannelTest {
    private val methods = "com.gartatro.app/telephony"
    /**
     * A TLS line on port 5061 with a far expiry, so it stays valid; tests vary it with + and -.
     */
    private val creds = mapOf("username" to "alice", "password" to "s3cret", "domain" to "sip.example.org",
        "port" to 5061, "transport" to "tls", "expiresAt" to "2099-01-01T00:00:00Z")
    private lateinit var activity: MainActivity
    private lateinit var dart: DartSide
    private lateinit var events: DartSide.Events

    @Before
    fun launch() {
        // Granted before launch, so dialing and answering pass the microphone check without a
        // dialog.
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity = TestApp.launch().get()
        shadowOf(TestApp.app.getSystemService(TelecomManager::class.java)).setIsOutgoingCallPermitted(true)
        dart = TestApp.dart(activity)
        // Listening before any test step means events holds the whole history from launch on.
        events = dart.listen("com.gartatro.app/telephony/events", null)
    }

    /**
     * Settles after each call, so the events and FarEnd state it causes are visible to the next
     * assertion.
     */
    private fun call(method: String, args: Map<String, Any?>? = null) = dart.call(methods, method, args).also { TestApp.settle() }

    private fun sent(type: String) = events.values().map { it as Map<*, *> }.filter { it["type"] == type }

    /**
     * State and reason joined by a space, with the reason left out when absent: state failed with
     * reason auth gives "failed auth".
     */
    private fun registrations() = sent("registration").map { listOfNotNull(it["state"], it["reason"]).joinToString(" ") }

    private fun phases(callId: String) = sent("callState").filter { it["callId"] == callId }.map { it["phase"] }

    /**
     * The last callState for the call, as its phase, reason and detail in that order.
     */
    private fun ended(callId: String) = sent("callState").last { it["callId"] == callId }.let { listOf(it["phase"], it["reason"], it["detail"]) }

    private fun online() {
        assertTrue(call("setCredentials", creds).isSuccess)
        assertTrue(call("register").isSuccess)
    }

    /** makeCall as Dart places it; Telecom only records placeCall, so the coordinator dials itself after 2 s. */
    private fun dial(number: String): DartSide.Reply {
        val reply = dart.call(methods, "makeCall", mapOf("number" to number))
        TestApp.settle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        TestApp.settle()
        return reply
    }

    private fun answered(number: String = "0912 345-6789"): String {
        // makeCall replies with the new call id, and FarEnd answers that call.
        val id = dial(number).value() as String
        FarEnd.answer(id)
        TestApp.settle()
        return id
    }

    private fun ringing(vararg headers: String): String {
        val id = FarEnd.invite("sip:bob@sip.example.org", "Bob", *headers)
        TestApp.settle()
        return id
    }

    @Test
    fun credentialsAreStoredEncryptedAndTheLineRegisters() {
        // setCredentials only stores; the line stays unregistered until register.
        assertTrue(call("setCredentials", creds + ("displayName" to "Alice")).isSuccess)
        val stored = TestApp.app.getSharedPreferences("gartatro_sip_secure", 0).getString("creds", null)!!
        // The stored string must not hold the username or password in plain text, yet the store
        // reads both back.
        assertFalse(stored.contains("alice") || stored.contains("s3cret"))
        val loaded = SipCredentialsStore(TestApp.app).load()!!
        assertEquals(listOf("alice", "s3cret", "sip.example.org", 5061, "Alice"),
            listOf(loaded.username, loaded.password, loaded.domain, loaded.port, loaded.displayName))
        assertFalse(FarEnd.registered())

        call("register")
        assertTrue(FarEnd.registered())
        call("unregister")
        assertFalse(FarEnd.registered())
        // The leading unregistered is the state replayed when the listener attached in launch, as
        // the replay test below shows.
        assertEquals(listOf("unregistered", "registering", "registered", "unregistered"), registrations())

        call("clearCredentials")
        assertEquals(null, SipCredentialsStore(TestApp.app).load())
        // With the credentials cleared, register fails with no_credentials.
        assertEquals("no_credentials", call("register").errorCode())
    }

    @Test
    fun withStandbyEnabledSetCredentialsStartsTheServiceThatRegisters() {
        // Standby is enabled first, so storing credentials starts the service; creating it from
        // that intent registers the line.
        StandbyService.setEnabled(TestApp.app, true)
        call("setCredentials", creds)
        val started = shadowOf(TestApp.app).nextStartedService
        assertEquals(StandbyService::class.java.name, started.component!!.className)
        Robolectric.buildService(StandbyService::class.java, started).create()
        TestApp.settle()
        assertTrue(FarEnd.registered())
    }

    @Test
    fun makeCallConnectsAndIsActiveOnceAnswered() {
        online()
        // The number mixes digits of another script, a space and a hyphen; the URI dialed holds
        // only ASCII digits.
        val id = answered("۰۹۱۲ 345-6789")
        assertEquals("sip:09123456789@sip.example.org", FarEnd.dialed(FarEnd.lastCall()))
        assertEquals(listOf("connecting", "active"), phases(id))
        // Outgoing: only INVITE and then ACK reach the far end.
        assertEquals(listOf("INVITE", "ACK"), FarEnd.received(FarEnd.lastCall()))
    }

    @Test
    fun anIncomingInviteRingsWithItsDetailsAndASecondGetsBusy() {
        online()
        // The three custom headers carry encoded values; the assertion expects them decoded into
        // callerName, summary and apiCallId.
        val id = ringing("X-Gartatro-Caller-Name: U2FyYSBLLg", "X-Gartatro-Summary: T3JkZXIgIzQy", "X-Gartatro-Call-Id: c-9")
        val details = sent("incoming").last()["call"] as Map<*, *>
        assertEquals(listOf("bob", "incoming", "Sara K.", "Order #42", "c-9"),
            listOf(details["remoteNumber"], details["direction"], details["callerName"], details["summary"], details["apiCallId"]))
        // Ringing sends only 180.
        assertEquals(listOf("180"), FarEnd.received(id))

        // A second INVITE while one is ringing is refused with 486 and raises no incoming event.
        val second = FarEnd.invite("sip:dave@sip.example.org", null)
        TestApp.settle()
        assertEquals(listOf("486"), FarEnd.received(second))
        assertEquals(1, sent("incoming").size)
    }

    @Test
    fun answerHoldMuteDtmfAndHangupDriveTheCall() {
        online()
        val id = ringing()
        assertTrue(call("answer", mapOf("callId" to id)).isSuccess)
        // answer sends 200 after the 180 already sent.
        assertEquals(listOf("180", "200"), FarEnd.received(id))
        call("hold", mapOf("callId" to id, "hold" to true))
        assertTrue(FarEnd.held(id))
        call("hold", mapOf("callId" to id, "hold" to false))
        assertFalse(FarEnd.held(id))
        assertTrue(FarEnd.micOpen(id))
        call("setMute", mapOf("callId" to id, "muted" to true))
        assertFalse(FarEnd.micOpen(id))
        // setMute emits a callState whose phase is still active, with muted true; that is the
        // second active in the phase list below.
        assertEquals(true, sent("callState").last()["muted"])
        call("dtmf", mapOf("callId" to id, "digits" to "1x2#"))
        // Characters that are not DTMF are dropped; a string with none left is rejected as
        // invalid_argument.
        assertEquals("12#", FarEnd.dtmf(id))
        assertEquals("invalid_argument", call("dtmf", mapOf("callId" to id, "digits" to "xyz")).errorCode())
        call("hangup", mapOf("callId" to id))
        assertEquals("BYE", FarEnd.received(id).last())
        assertEquals(listOf("connecting", "active", "held", "active", "active", "ended"), phases(id))
        assertEquals("localHangup", ended(id)[1])

        val declined = ringing()
        call("hangup", mapOf("callId" to declined))
        // Hanging up a call that was never answered declines it with 486 and ends it with reason
        // rejected.
        assertEquals(listOf("180", "486"), FarEnd.received(declined))
        assertEquals("rejected", ended(declined)[1])
    }

    @Test
    fun audioRouteEventsListTheOutputsPresent() {
        val audio = shadowOf(TestApp.app.getSystemService(AudioManager::class.java))
        // Earpiece, speaker and wired headset are each added as both an output and a communication
        // device.
        for (type in listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET)) {
            val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
            audio.addOutputDevice(device, false)
            audio.addAvailableCommunicationDevice(device, false)
        }
        online()
        answered()
        call("setAudioRoute", mapOf("route" to "speaker"))
        call("setSpeaker", mapOf("on" to false))
        // The wired headset is taken first and speaker switches away from it; turning the speaker
        // off goes back to the headset, not the earpiece.
        assertEquals(listOf("wired", "speaker", "wired"), sent("audioRoute").map { it["route"] })
        // available lists every route present, in this order.
        assertEquals(listOf("earpiece", "speaker", "wired"), sent("audioRoute").last()["available"])
    }

    @Test
    fun requestPermissionAnswersAtOnceOrAfterTheSystemDialog() {
        // Already granted in launch, so the reply is true at once.
        assertEquals(true, call("requestPermission", mapOf("permission" to "microphone")).value())
        val reply = call("requestPermission", mapOf("permission" to "bluetooth"))
        // bluetooth asks the system for BLUETOOTH_CONNECT, and the reply waits for the result.
        assertFalse(reply.isDone)
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT), intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial completes the pending reply with false.
        assertEquals(false, reply.value())
    }

    @Test
    fun listeningReplaysTheLineTheCallAndTheRoute() {
        online()
        val id = answered()
        val late = dart.listen("com.gartatro.app/telephony/events", null)
        TestApp.settle()
        // A listener attached later gets the current state replayed: the line, then the call, then
        // the audio route.
        assertEquals(listOf("registration", "callState", "audioRoute"), late.values().map { (it as Map<*, *>)["type"] })
        val (line, call) = late.values().map { it as Map<*, *> }
        assertEquals(listOf("registered", id, "active"), listOf(line["state"], call["callId"], call["phase"]))
    }

    @Test
    fun errorsReachDartByCode() {
        assertEquals("invalid_argument", call("setCredentials", creds - "password").errorCode())
        // An expiresAt that isn't a timestamp is rejected like a missing field.
        assertEquals("invalid_argument", call("setCredentials", creds + ("expiresAt" to "soon")).errorCode())
        assertEquals("invalid_argument", dial("").errorCode())
        assertEquals("invalid_argument", dial("abc").errorCode())
        // A well-formed number passes validation but fails on the missing credentials.
        assertEquals("no_credentials", dial("123").errorCode())
        assertEquals("no_call", call("hangup", mapOf("callId" to "nope")).errorCode())
        // Expired credentials are stored, but register refuses them with no_credentials and
        // reports failed credentials_expired.
        call("setCredentials", creds + ("expiresAt" to "2001-01-01T00:00:00Z"))
        assertEquals("no_credentials", call("register").errorCode())
        assertEquals("failed credentials_expired", registrations().last())
        online()
        shadowOf(TestApp.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("permission_denied", dial("123").errorCode())
        shadowOf(TestApp.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        answered()
        // A second outgoing call while one is active replies busy.
        assertEquals("busy", dial("456").errorCode())
    }

    // ── the rules the jobs rest on ──

    @Test
    fun registrationFailuresAreNamedByCause() {
        online()
        // Each registrar answer is tried in order. The expected list groups them as three auth
        // codes; two tls ones (171172, and the 502 whose phrase starts with TLS); five network
        // ones, including 0 and 701; and 480, passed through with its code and phrase. The same
        // code 502 lands in tls or network by its phrase.
        val answers = listOf(401 to "Unauthorized", 403 to "Forbidden", 407 to "Proxy Authentication Required",
            171172 to "SSL certificate verify failed", 502 to "TLS: Bad Gateway", 408 to "Request Timeout", 502 to "Bad Gateway",
            503 to "Service Unavailable", 0 to "", 701 to "No response", 480 to "Temporarily Unavailable")
        for ((code, phrase) in answers) {
            FarEnd.registrar(code, phrase)
            call("register")
        }
        assertEquals(List(3) { "failed auth" } + List(2) { "failed tls" } + List(5) { "failed network" } +
            "failed 480 Temporarily Unavailable", registrations().filter { it.startsWith("failed") })
    }

    @Test
    fun endReasonAndDetailFollowTheCodeAndWhoEnded() {   // a refusal's detail: X-Gartatro-Reason, else sip_<code>
        online()
        fun refused(code: Int, vararg headers: String): List<Any?> {
            val id = dial("100").value() as String
            FarEnd.refuse(id, code, "No", *headers)
            TestApp.settle()
            return ended(id).drop(1)
        }
        // 486 ends as busy with detail sip_486.
        assertEquals(listOf("busy", "sip_486"), refused(486))
        // A recognised X-Gartatro-Reason becomes the detail in lower case, and 603 still reads as
        // busy.
        assertEquals(listOf("busy", "agent_away"), refused(603, "X-Gartatro-Reason: Agent_Away"))
        // The header value not-a-code is not used, so the detail falls back to sip_404.
        assertEquals(listOf("failed", "sip_404"), refused(404, "X-Gartatro-Reason: not-a-code"))
        // 503 counts as networkLost.
        assertEquals(listOf("networkLost", "sip_503"), refused(503))
        val talking = answered()
        FarEnd.hangup(talking)
        TestApp.settle()
        // A far-end BYE on an answered call is remoteHangup, with no detail.
        assertEquals(listOf("remoteHangup", null), ended(talking).drop(1))
        val missed = ringing()
        FarEnd.hangup(missed)
        TestApp.settle()
        // The caller giving up before an answer makes the call missed.
        assertEquals(listOf("missed", null), ended(missed).drop(1))
    }

    @Test
    fun newCredentialsDuringACallWaitForItsEnd() {
        online()
        val id = answered()
        val before = FarEnd.registerCount()
        assertTrue(call("setCredentials", creds + ("password" to "n3w")).isSuccess)
        // New credentials during a call do not re-register while it runs.
        assertEquals(before, FarEnd.registerCount())
        call("hangup", mapOf("callId" to id))
        // The hangup releases the held-back registration with the new password.
        assertTrue(FarEnd.registerCount() > before)
        assertTrue(FarEnd.registered())
    }
}
