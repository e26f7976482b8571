package com.gartatro.app.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telecom.Connection
import android.util.Log
import com.gartatro.app.service.StandbyService
import com.gartatro.app.sip.AudioRouteType
import com.gartatro.app.sip.CallDetails
import com.gartatro.app.sip.CallDirection
import com.gartatro.app.sip.CallPhase
import com.gartatro.app.sip.EndReason
import com.gartatro.app.sip.SipEvent
import com.gartatro.app.sip.SipException
import com.gartatro.app.sip.SipListener
import com.gartatro.app.sip.SipManager
import com.gartatro.app.telecom.PhoneAccountRegistrar
import com.gartatro.app.telecom.GartatroConnection
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Ties SipManager call state to the Android call surfaces (Telecom, the call
 * notifications and the full-screen incoming UI) and to audio routing.
 *
 * SIP listener events are handed over to the main looper, where the call state is kept.
 * Ringing keeps a PARTIAL wakelock held until the call is answered or all calls end.
 */
class CallCoordinator private constructor(private val app: Context) : SipListener {

    companion object {
        private const val TAG = "GartatroCall"

        /** Notification id shared by the incoming and ongoing call notifications. */
        private const val CALL_NOTIFICATION_ID = 7101

        @Volatile private var instance: CallCoordinator? = null

        /** Idempotent. */
        @JvmStatic
        fun install(context: Context): CallCoordinator =
            instance ?: synchronized(this) {
                // The application context is kept, so no Activity is retained by the singleton.
                instance ?: CallCoordinator(context.applicationContext).also { instance = it }
            }

        private const val RING_WAKE_MS = 60_000L

        /** How long to wait for Telecom to hand back an outgoing Connection before dialling
         * directly. */
        private const val TELECOM_TIMEOUT_MS = 2_000L

        /** How long to wait for the Telecom incoming surface to claim the call before
         * showing our own incoming UI. */
        private const val UI_FALLBACK_MS = 1_500L

        // Static entry points for the Java task classes: each runs the coordinator work named.
        @JvmStatic fun runPendingOutgoing(c: CallCoordinator, outgoing: PendingOutgoing) = c.onTelecomTimeout(outgoing)
        @JvmStatic fun checkIncoming(c: CallCoordinator, details: CallDetails) = c.onIncoming(details)
        @JvmStatic fun answerResult(result: Any, call: Live, c: CallCoordinator, done: ((String?) -> Unit)?): Any =
            c.main.post { answeredTask(result, call, c, done) }
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun answeredTask(result: Any, call: Live, c: CallCoordinator, done: ((String?) -> Unit)?) =
            c.onAnswered(result as Result<Unit>, call, done)
        @JvmStatic fun dialResult(c: CallCoordinator, outgoing: PendingOutgoing, result: Any, connection: GartatroConnection?): Any =
            c.main.post { dialledTask(c, outgoing, result, connection) }
        @Suppress("UNCHECKED_CAST")
        @JvmStatic fun dialledTask(c: CallCoordinator, outgoing: PendingOutgoing, result: Any, connection: GartatroConnection?) =
            c.onDialled(outgoing, result as Result<String>, connection)
    }

    class Live(val details: CallDetails) {
        var phase = CallPhase.RINGING
        var connection: GartatroConnection? = null
        /** True once the call was answered or became active. */
        var answered = false
        /** True once the incoming notification or screen has been shown. */

        var uiShown = false
        /** True when the call was declined or refused locally; such a call is not reported
         * as missed. */
        var declined = false
    }

    class PendingOutgoing(
        val token: String,
        val number: String,
        val done: (Result<String>) -> Unit,
    ) { var settled = false }

    private val main = Handler(Looper.getMainLooper())

    private val sip = SipManager.get(app)

    private val calls = LinkedHashMap<String, Live>()
    private val pending = HashMap<String, PendingOutgoing>()

    /** Proximity screen-off during calls. */
    private val proximity = ProximityLock(app)

    /** Held while an incoming call rings. */
    private val ringLock: PowerManager.WakeLock? = runCatching {
        app.getSystemService(PowerManager::class.java)
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gartatro:ringing")
            ?.apply { setReferenceCounted(false) }
    }.getOrNull()

    init {
        CallNotification.ensureChannels(app)
        PhoneAccountRegistrar.INSTANCE.register(app)
        sip.addListener(this)
    }

    // ----- public mutators -----

    /** Dial `number` on the main thread. `done` receives the new call id, or a
     * SipException when nothing was dialled. */
    fun placeOutgoing(number: String, done: (Result<String>) -> Unit): Boolean = main.post {
        val target = try { SipManager.normalizeTarget(number) } catch (e: SipException) {
            done(Result.failure(e)); return@post
        }
        // Only one call at a time.
        if (calls.isNotEmpty() || pending.isNotEmpty()) {
            done(Result.failure(SipException("busy", "call in progress"))); return@post
        }
        if (!micGranted()) {
            done(Result.failure(SipException("permission_denied", "RECORD_AUDIO")))
            return@post
        }
        if (!sip.canDial) {
            done(Result.failure(SipException("no_credentials", "not registered"))); return@post
        }
        if (!PhoneAccountRegistrar.INSTANCE.outgoingPermitted(app)) {
            done(Result.failure(SipException("busy", "telecom busy"))); return@post
        }
        val outgoing = PendingOutgoing(UUID.randomUUID().toString(), target, done)
        pending[outgoing.token] = outgoing
        if (!PhoneAccountRegistrar.INSTANCE.placeOutgoing(app, target, outgoing.token)) {
            dial(outgoing, null) // no Telecom binding
            return@post
        }
        // The Connection arrives asynchronously; a missing one must not strand the call.
        main.postDelayed({ onTelecomTimeout(outgoing) }, TELECOM_TIMEOUT_MS)
    }

    private fun onTelecomTimeout(outgoing: PendingOutgoing) {
        if (!outgoing.settled && pending.containsKey(outgoing.token)) {
            Log.w(TAG, "telecom did not create outgoing connection; dialing directly")
            dial(outgoing, null)
        }
    }

    /**
     * Telecom created the outgoing Connection for `token`: dial through it.
     */
    fun onOutgoingConnection(token: String?, c: GartatroConnection): Boolean {
        // Unlike the other mutators this runs on the calling thread and reads pending directly, so
        // it is meant to be called on the main thread.
        val outgoing = token?.let { pending[it] } ?: return false
        if (outgoing.settled) return false
        dial(outgoing, c)
        return true
    }

    /** The system refused the outgoing Connection: drop the pending call and report a
     * failure. */
    fun onOutgoingRefused(token: String?): Boolean = main.post {
        val outgoing = token?.let { pending[it] } ?: return@post
        if (outgoing.settled) return@post
        outgoing.settled = true
        pending.remove(outgoing.token)
        outgoing.done(Result.failure(SipException("busy", "telecom refused")))
    }

    private fun dial(outgoing: PendingOutgoing, connection: GartatroConnection?) {
        // Marked settled before the asynchronous makeCall, so the timeout and a late Telecom
        // Connection both see the token as consumed while the entry stays in pending, which keeps
        // placeOutgoing reporting busy until the result lands.
        outgoing.settled = true
        StandbyService.onCallChanged(app, true)
        sip.makeCall(outgoing.number) { result -> main.post { onDialled(outgoing, result, connection) } }
    }

    private fun onDialled(outgoing: PendingOutgoing, result: Result<String>, connection: GartatroConnection?) {
        pending.remove(outgoing.token)
        result.fold(
            onSuccess = { callId ->
                val details = CallDetails(callId, outgoing.number, CallDirection.OUTGOING)
                connection?.bind(details)
                val call = Live(details)
                call.connection = connection
                call.phase = CallPhase.CONNECTING
                calls[callId] = call
                Log.i(TAG, "outgoing ${callId.take(8)} telecom=${connection != null}")
                // The system may have ended the Connection before the INVITE went out.
                if (connection?.state == Connection.STATE_DISCONNECTED) {
                    Log.i(TAG, "outgoing ended by system before INVITE; cancelling")
                    sip.hangup(callId)
                }
                updateProximity()
                outgoing.done(Result.success(callId))
            },
            onFailure = { e ->
                connection?.markEnded(EndReason.FAILED)
                // Undo the standby session started above unless another call holds it.
                if (calls.isEmpty()) StandbyService.onCallChanged(app, false)
                outgoing.done(Result.failure(e))
            },
        )
    }

    /**
     * Accept an INCOMING call. Without RECORD_AUDIO the call is not answered and `done`
     * receives "permission_denied".
     */
    fun answer(callId: String, fromFullScreen: Boolean = false, done: ((String?) -> Unit)? = null) {
        val call = calls[callId]
        if (call == null) {
            done?.invoke("no_call")
            return
        }
        if (!micGranted()) {
            // From the full-screen path the call screen is opened so the permission can be dealt
            // with while the call keeps ringing.
            if (fromFullScreen) openIncomingScreen(callId)
            done?.invoke("permission_denied")
            return
        }
        // Standby is started before answering; the ENDED handling releases it once no calls
        // remain.
        StandbyService.onCallChanged(app, true)
        sip.answer(callId) { result -> main.post { onAnswered(result, call, done) } }
    }

    private fun onAnswered(result: Result<Unit>, call: Live, done: ((String?) -> Unit)?) {
        val e = result.exceptionOrNull()
        if (e == null) {
            // Answering cancels the incoming notification and replaces it with the ongoing
            // one.
            call.answered = true
            holdRinging(false)
            nm().cancel(CALL_NOTIFICATION_ID)
            showOngoing(call)
            done?.invoke(null)
        } else {
            Log.w(TAG, "answer failed: ${e.message}")
            done?.invoke((e as? SipException)?.code ?: "failed")
        }
    }

    /** Binds the Telecom Connection to a known call; an unknown call's Connection is ended. */
    fun attachConnection(callId: String, c: GartatroConnection) {
        val call = calls[callId]
        if (call == null) {
            // A Connection for a call that is no longer tracked is ended at once, so it does not
            // linger in Telecom.
            c.markEnded(EndReason.MISSED)
            return
        }
        call.connection = c
    }

    /** Decline an INCOMING ringing call without a UI round-trip. */
    fun decline(callId: String) {
        calls[callId]?.declined = true
        sip.hangup(callId)
    }

    /** Silence the ring while the call stays ringing on this device. */
    fun silence(callId: String): Boolean = main.post {
        val call = calls[callId] ?: return@post
        if (call.answered) return@post
        val notification = CallNotification.incoming(app, call.details)
        // Clearing FLAG_INSISTENT stops the repeating sound, and FLAG_ONLY_ALERT_ONCE keeps the
        // reposted notification under the same id from alerting again.
        notification.flags = (notification.flags and
            Notification.FLAG_INSISTENT.inv()) or
            Notification.FLAG_ONLY_ALERT_ONCE
        CallNotification.safeNotify(app, CALL_NOTIFICATION_ID, notification)
    }

    /** Telecom refused the incoming call: mark it declined and hang it up. */
    fun telecomRefused(callId: String): Boolean = main.post {
        val call = calls[callId] ?: return@post
        call.declined = true
        sip.hangup(callId)
    }

    fun hangup(callId: String) {
        // Ending an unanswered call counts as a decline, not a missed call.
        if (calls[callId]?.answered == false) calls[callId]?.declined = true
        sip.hangup(callId)
    }

    /** `true` puts the call on hold. */
    fun hold(callId: String, held: Boolean) {
        sip.hold(callId, held)
    }

    /**
     * Requests an audio route on the call's Connection and the stack. [type] null selects
     * the stack's preferred route for the Connection.
     */
    fun setAudioRoute(type: AudioRouteType?): Boolean = main.post {
        val route = type ?: sip.audio.preferred()
        // Only the first call with a Connection receives the route; while one call at a time is
        // allowed, that is the live call.
        calls.values.firstNotNullOfOrNull { it.connection }?.requestRoute(route)
        sip.setAudioRoute(type)
    }

    /** A route change arriving FROM the system - adopt without echoing. */
    fun onSystemRoute(callId: String, route: AudioRouteType): Boolean = main.post {
        val call = calls[callId] ?: return@post
        // A ringing call has no audio owner yet, so system routes are not adopted until it
        // connects.
        if (call.phase == CallPhase.RINGING) return@post // no audio owner yet
        sip.audio.adopt(route)
    }

    // ----- read side --------------------------------------------------------

    fun details(callId: String): CallDetails? = calls[callId]?.details
    fun hasLiveCall(): Boolean = calls.isNotEmpty()

    /**
     * The currently bound incoming-call screen, finished when its call ends or becomes active.
     */
    private var ui: WeakReference<IncomingCallActivity>? = null
    fun bindUi(activity: IncomingCallActivity) { ui = WeakReference(activity) }
    /**
     * Identity comparison keeps a stale activity's unbind from clearing a newer binding.
     */
    fun unbindUi(activity: IncomingCallActivity) { if (ui?.get() === activity) ui = null }

    /** Called on the main thread with the id of each call that ends. */
    val endListeners = mutableListOf<(callId: String) -> Unit>()

    // ----- SipListener -------------------------------------------------------

    override fun onSipEvent(event: SipEvent) {
        when (event) {
            is SipEvent.Incoming -> main.post { onIncoming(event.call) }
            is SipEvent.CallState -> main.post { onCallState(event) }
            is SipEvent.AudioRoute -> main.post { updateProximity() }
            else -> Unit
        }
    }

    // ----- internals (main thread) ------------------------------------------

    private fun onIncoming(details: CallDetails) {
        // Outgoing calls and repeated events for an already tracked call are ignored, so a
        // duplicate Incoming never rings twice.
        if (details.direction != CallDirection.INCOMING || calls.containsKey(details.callId)) return
        calls[details.callId] = Live(details)
        // Ringing starts before the Telecom checks; a refused call still reaches ENDED, which
        // releases the lock.
        holdRinging(true)
        Log.i(TAG, "incoming ${details.callId.take(8)} kind=${details.kind}")

        // Telecom does not permit an incoming call now: refuse it.
        if (!PhoneAccountRegistrar.INSTANCE.incomingPermitted(app)) {
            telecomRefused(details.callId)
            return
        }
        if (PhoneAccountRegistrar.INSTANCE.addIncoming(app, details)) {
            // Telecom shows its incoming surface; if the call's UI has not been shown
            // within UI_FALLBACK_MS, show our own.
            main.postDelayed({
                val call = calls[details.callId]
                if (call != null && !call.uiShown) showIncomingUi(details.callId)
            }, UI_FALLBACK_MS)
        } else {
            showIncomingUi(details.callId)
        }
    }

    private fun onCallState(event: SipEvent.CallState) {
        val call = calls[event.callId] ?: return
        call.phase = event.phase
        when (event.phase) {
            CallPhase.ACTIVE -> {
                call.answered = true
                holdRinging(false)
                call.connection?.markActive()
                showOngoing(call)
                finishUi(event.callId)
            }
            CallPhase.HELD -> call.connection?.markHeld(true)
            // A CONNECTING phase after answer, for example during a re-INVITE, keeps the ongoing
            // notification up.
            CallPhase.CONNECTING -> if (call.answered) showOngoing(call)
            CallPhase.RINGING -> Unit
            CallPhase.ENDED -> {
                // Removed before the checks below so that calls.isEmpty() reflects this call
                // having ended.
                calls.remove(event.callId)
                call.connection?.markEnded(event.reason)
                nm().cancel(CALL_NOTIFICATION_ID)
                finishUi(event.callId)
                // Only an unanswered call that was not declined or refused locally produces a
                // missed-call notice.
                if (event.reason == EndReason.MISSED && !call.answered && !call.declined) {
                    CallNotification.showMissed(app, call.details)
                }
                // The ring wakelock and the standby session are shared, so they are released only
                // once the last call is gone.
                if (calls.isEmpty()) {
                    holdRinging(false)
                    StandbyService.onCallChanged(app, false)
                }
                endListeners.forEach { it(event.callId) }
            }
        }
        updateProximity()
    }

    /** The one incoming-call surface. Guarded so a Telecom callback and the notification
     * fallback timer can both ask without showing twice. */
    fun showIncomingUi(callId: String): Boolean = main.post {
        val call = calls[callId] ?: return@post
        // uiShown is set before posting, so a second request, from the timer or a Telecom
        // callback, returns here even if posting failed.
        if (call.uiShown || call.answered) return@post
        call.uiShown = true
        if (CallNotification.canRing(app)) {
            // The first attempt carries the full-screen intent; false builds the same notification
            // without it.
            if (CallNotification.safeNotify(app, CALL_NOTIFICATION_ID, CallNotification.incoming(app, call.details))) return@post
            // Retry without the full-screen intent; the same id replaces the first post.
            if (CallNotification.safeNotify(app, CALL_NOTIFICATION_ID,
                    CallNotification.incoming(app, call.details, false))
            ) return@post
        }
        // No notification could be posted: launch the call screen directly.
        Log.w(TAG, "notifications disabled; launching call screen directly")
        runCatching {
            app.startActivity(
                Intent(app, IncomingCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("callId", callId),
            )
        }
    }

    private fun showOngoing(call: Live) {
        // When StandbyService takes the call notification, our own copy under the shared id is
        // cancelled so only one shows.
        if (StandbyService.showCall(app, CallNotification.ongoing(app, call.details, true))) {
            // The service now shows the call; drop our own notification.
            nm().cancel(CALL_NOTIFICATION_ID)
            return
        }
        CallNotification.safeNotify(app, CALL_NOTIFICATION_ID,
            CallNotification.ongoing(app, call.details, false))
    }

    private fun finishUi(callId: String) {
        (ui?.get())?.takeIf { it.callId == callId }?.finishAndRemoveTask()
    }

    private fun openIncomingScreen(callId: String) {
        runCatching {
            app.startActivity(
                Intent(app, IncomingCallActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("callId", callId),
            )
        }
    }

    private fun updateProximity() {
        val earpiece = sip.audio.current == AudioRouteType.EARPIECE
        // The proximity screen-off applies once audio is flowing: active or held calls, or
        // connecting calls that are answered or outgoing. Ringing incoming calls are left out.
        val live = calls.values.any {
            it.phase == CallPhase.ACTIVE || it.phase == CallPhase.HELD ||
                (it.phase == CallPhase.CONNECTING && (it.answered || it.details.direction == CallDirection.OUTGOING))
        }
        proximity.update(live, earpiece)
    }

    /**
     * acquire(RING_WAKE_MS) caps the hold at 60 s even if no release ever comes; the lock is not
     * reference counted, so repeated acquires while ringing do not stack, and one release frees
     * it. Wakelock failures are logged and never reach the call flow.
     */
    private fun holdRinging(ringing: Boolean) {
        val lock = ringLock ?: return
        try {
            if (ringing) lock.acquire(RING_WAKE_MS) else if (lock.isHeld) lock.release()
        } catch (e: Exception) {
            Log.w(TAG, "ringing wakelock: ${e.message}")
        }
    }

    private fun nm(): NotificationManager =
        app.getSystemService(NotificationManager::class.java)

    private fun micGranted() =
        app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
}
