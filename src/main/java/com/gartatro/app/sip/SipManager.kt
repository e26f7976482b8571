/*
 * Owns the app's SIP stack. It starts one pjsua2 endpoint on demand, keeps one account built from
 * stored credentials, and tracks calls as CallSession records keyed by call ID. Public methods
 * post work to a single worker Handler through submit. pjsip callbacks on SipAccount and SipCall
 * copy what they need and re-post through guarded, so the maps, flags and account fields are
 * changed by tasks on that thread. State leaves as SipEvent values through emit, which also
 * records the latest registration. Credential changes and transport rebuilds that arrive during a
 * call wait in two flags until afterCall runs after the last call ends.
 */
package com.gartatro.app.sip

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.gartatro.app.service.KeepAlivePolicy
import java.util.concurrent.CopyOnWriteArraySet
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AudioMedia
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.IpChangeParam
import org.pjsip.pjsua2.LogEntry
import org.pjsip.pjsua2.LogWriter
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStartedParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_event_id_e
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_ssl_method
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_call_media_status
import org.pjsip.pjsua2.pjsua_stun_use

/**
 * pjsua2 owner.
 *
 * One `Endpoint` per process, created lazily by the first credentialed
 * register. All endpoint access is serialised on a worker `Handler`. Public
 * verbs post to the worker and report through an optional callback; pjsip
 * callbacks are posted straight back so all endpoint access stays on the
 * worker. A credential change during a call is deferred until the call ends.
 */
class SipManager private constructor(private val app: Context) {

    /**
     * Started at construction. Every task posted through sip runs on this one looper in posting
     * order, so a callback re-posted by guarded runs after the task that was executing when pjsip
     * fired it.
     */
    private val thread = HandlerThread("gartatro-sip").also { it.start() }

    /** One concurrency domain: all endpoint access stays on this thread. */
    private val sip = Handler(thread.looper)
    // endpoint (started lazily, see ensureEndpoint)
    private var ep: Endpoint? = null
    /**
     * Filled by ensureTransport, so each transport name is created once and reused by later
     * accounts; only rebuildNow closes the transports and clears the map.
     */
    private val transports = HashMap<String, Int>()   // transport name -> pjsip id
    /**
     * registerNow compares against this to choose between refreshing the live account and
     * replacing it; destroyAccount clears it, so the next register creates a fresh account.
     */
    private var accountKey: String? = null            // hash of the credentials the live account uses
    /**
     * Domain of the live account, appended by makeCallNow to dial strings that are not sip: URIs.
     */
    private var accountDomain: String? = null
    /**
     * Keyed by the pjsip call ID string; a session is removed when its call disconnects, and the
     * linked order lets snapshot report calls in the order they were added.
     */
    private val calls = linkedMapOf<String, CallSession>()
    private var logWriter: PjLogWriter? = null
    /**
     * Set when a network change arrives during a call; afterCall checks it before
     * registerAfterCall, because rebuildNow registers again and clears both flags.
     */
    private var rebuildAfterCall = false
    /**
     * Set when registerNow sees different credentials while a call is live; cleared by the next
     * full registerNow or by rebuildNow.
     */
    private var registerAfterCall = false
    /**
     * Gates plain TCP/UDP transports, verbose pjsip logging and the call dump on disconnect.
     */
    private val debuggable = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * Per-call flags: connected is set on CONFIRMED, answered by a local answer, rejected and
     * localHangup by hangupNow, ended on DISCONNECTED, and held and audioMedia by media updates;
     * endReason and endDetail read them to classify how the call ended.
     */
    class CallSession(val call: SipCall, val details: CallDetails) {
        var answered: Boolean = false
        var audioMedia: AudioMedia? = null
        var connected: Boolean = false
        var ended: Boolean = false
        var held: Boolean = false
        var lastPhase: CallPhase? = null
        var localHangup: Boolean = false
        var muted: Boolean = false
        var rejected: Boolean = false
    }

    // `since` values are SystemClock.elapsedRealtime (monotonic).
    @Volatile var lastRegisteredAt: Long = 0
        /**
         * Written by handleRegState on each REGISTERED result; it is volatile, so other threads
         * can read the time of the last success.
         */
        private set
    // when the current REGISTERING state began, 0 when not registering
    private var registeringSince = 0L

    // keep-alive: pending callers, all answered when the attempt resolves or
    // times out; one worker timeout is armed per attempt.
    private val keepAliveWaiters = ArrayList<(Boolean) -> Unit>()
    /**
     * 1 while the first keep-alive action is pending, 2 after the one allowed transport rebuild, 0
     * when idle; this limits each attempt to at most one rebuild.
     */
    private var keepAliveAttempt = 0
    /**
     * The same Runnable instance is used every time, so removeCallbacks can cancel whichever
     * timeout is armed.
     */
    private val keepAliveTimeout = Runnable { onKeepAliveTimeout() }

    companion object {
        /**
         * The flag check and the loads share the companion's lock, so two threads racing here load
         * the native libraries at most once.
         */
        @Synchronized
        private fun loadLibraries() {
            if (librariesLoaded) return
            // c++_shared must be loaded before pjsua2.
            System.loadLibrary("c++_shared")
            System.loadLibrary("pjsua2")
            librariesLoaded = true
        }

        /**
         * Registration expiry in seconds, used when the credentials carry none.
         */
        private const val DEFAULT_EXPIRES = 600
        private const val TAG = "GartatroSip"

        /** Sentinel for setCredentials: leave the stored line unchanged. */
        val KEEP_LINE = LineRefresh("", "")

        @JvmStatic
        fun get(context: Context): SipManager =
            instance ?: synchronized(this) {
                // Double-checked singleton: the volatile instance is read without locking, and
                // only a null result enters the lock, where it is checked again; the application
                // context is stored rather than the caller's context.
                instance ?: SipManager(context.applicationContext).also { instance = it }
            }

        @Volatile private var instance: SipManager? = null
        @Volatile private var librariesLoaded = false

        /** Dial string → SIP target. sip: URIs pass through; otherwise only
         *  digits, '+', '*' and '#' are kept, Arabic-Indic digits folded to ASCII. */
        @Throws(SipException::class)
        fun normalizeTarget(number: String): String {
            val trimmed = number.trim()
            if (trimmed.startsWith("sip:")) return trimmed
            // Every other character, including spaces, dashes and brackets, is dropped; e.g. "+20
            // (12) 3-4#" becomes "+201234#", and U+0663 folds to '3' since 0x0663 - 0x0660 + 0x30
            // = 0x33.
            val out = StringBuilder()
            for (scalar in trimmed) {
                val c = scalar.code
                when {
                    c in 0x30..0x39 || c == 0x2B || c == 0x2A || c == 0x23 -> out.append(c.toChar())
                    // Arabic-Indic / Extended Arabic-Indic digits, folded down
                    c in 0x0660..0x0669 -> out.append((c - 0x0660 + 0x30).toChar())
                    c in 0x06F0..0x06F9 -> out.append((c - 0x06F0 + 0x30).toChar())
                }
            }
            // Input with nothing dialable, such as "abc" or an empty string, throws rather than
            // producing an empty target.
            if (out.isEmpty()) throw SipException("invalid_argument", "number")
            return out.toString()
        }

        // Static entry points for the Java task classes: each runs the worker-side work named.
        @JvmStatic fun setMuteTask(m: SipManager, callId: String, muted: Boolean): Any = m.setMuteNow(callId, muted)
        /**
         * These call the worker-side methods directly without posting, so the caller must already
         * run on the worker thread; guardedTask is the exception, since guarded posts.
         */
        @JvmStatic fun holdTask(m: SipManager, callId: String, onHold: Boolean): Any = m.holdNow(callId, onHold)
        @JvmStatic fun onRegStartedTask(m: SipManager, renew: Boolean, acc: SipAccount): Any = m.onRegStartedNow(acc, renew)
        @JvmStatic fun onIncomingCallTask(m: SipManager, call: SipCall, wholeMsg: String?): Any = m.handleIncoming(call, wholeMsg)
        @JvmStatic fun dtmfTask(m: SipManager, callId: String, digits: String): Any = m.dtmfNow(callId, digits)
        @JvmStatic fun hangupTask(m: SipManager, callId: String): Any = m.hangupNow(callId)
        @JvmStatic fun answerTask(m: SipManager, callId: String): Any = m.answerNow(callId)
        @JvmStatic fun makeCallTask(m: SipManager, number: String): Any = m.makeCallNow(number)
        @JvmStatic fun onCallMediaStateTask(m: SipManager, call: SipCall): Any = m.handleCallMedia(call)
        @JvmStatic fun keepAliveTimeoutTask(m: SipManager) = m.onKeepAliveTimeout()
        @JvmStatic fun handleCallStateTask(m: SipManager): Any = m.afterCall()
        @JvmStatic fun registerTask(m: SipManager): Any = m.registerNow()
        @JvmStatic fun unregisterTask(m: SipManager): Any = m.unregisterNow()
        @JvmStatic fun guardedTask(m: SipManager, block: () -> Unit) = m.guarded(block)
    }

    /**
     * registerNow reloads credentials from this store on every call rather than caching them.
     */
    val credentials = SipCredentialsStore(app)
    val audio = AudioRouter(app) { emit(it) }

    // emit() fans out to every registered listener.
    private val listeners = CopyOnWriteArraySet<SipListener>()

    /**
     * The last registration passed to emit; handleRegState compares against it to skip repeats,
     * and keepAlive and the after-register checks read its state.
     */
    @Volatile var registration: SipEvent.Registration = SipEvent.Registration(RegState.UNREGISTERED)
        private set

    /**
     * Non-null only between a successful acc.create in registerNow and destroyAccount; SipAccount
     * callbacks compare identity with it to drop results from a replaced account.
     */
    @Volatile private var account: SipAccount? = null

    /**
     * Reads the volatile account, so any thread can check it, but it only means an account exists,
     * not that it is registered.
     */
    val canDial: Boolean
        get() = account != null

    fun addListener(l: SipListener): Boolean = listeners.add(l)

    fun removeListener(l: SipListener): Boolean = listeners.remove(l)

    /**
     * A session counts only until it is marked ended; makeCallNow and handleIncoming use this to
     * allow one call at a time, and afterCall uses it to decide when deferred work may run.
     */
    fun hasActiveCall(): Boolean = calls.values.any { !it.ended }

    fun setAudioRoute(type: AudioRouteType?): Boolean = audio.setRoute(type)

    fun setSpeaker(on: Boolean): Boolean = audio.setSpeaker(on)

    fun register(done: ((Result<Unit>) -> Unit)? = null) = submit(done) { registerNow() }

    fun unregister(done: ((Result<Unit>) -> Unit)? = null) = submit(done) { unregisterNow() }

    fun setCredentials(
        creds: SipCredentials,
        refreshToken: String?,
        line: LineRefresh? = KEEP_LINE,
        done: ((Result<Unit>) -> Unit)? = null,
    ) = submit(done) {
        // Saves run on the worker. A re-register follows only if an account already exists, and
        // registerNow then decides whether the new fields change the account key or must wait for
        // a running call to end.
        credentials.save(creds)
        credentials.saveRefreshToken(refreshToken)
        // Compared by identity with KEEP_LINE, so only that sentinel object skips the save; any
        // other LineRefresh, even an equal one, is saved.
        if (line !== KEEP_LINE) credentials.saveLine(line)
        if (account != null) registerNow()
    }

    fun clearCredentials(done: ((Result<Unit>) -> Unit)? = null) = submit(done) {
        // If unregisterNow throws, the clear is skipped and done receives the failure, leaving the
        // credentials stored.
        unregisterNow()
        credentials.clear()
    }

    fun makeCall(number: String, done: (Result<String>) -> Unit) = submit(done) { makeCallNow(number) }

    fun answer(callId: String, done: ((Result<Unit>) -> Unit)? = null) = submit(done) { answerNow(callId) }

    fun hangup(callId: String, done: ((Result<Unit>) -> Unit)? = null) = submit(done) { hangupNow(callId) }

    fun setMute(callId: String, muted: Boolean, done: ((Result<Unit>) -> Unit)? = null) =
        submit(done) { setMuteNow(callId, muted) }

    fun hold(callId: String, onHold: Boolean, done: ((Result<Unit>) -> Unit)? = null) =
        submit(done) { holdNow(callId, onHold) }

    fun dtmf(callId: String, digits: String, done: ((Result<Unit>) -> Unit)? = null) =
        submit(done) { dtmfNow(callId, digits) }

    /** Current registration, live calls and audio route, as events. */
    fun snapshot(done: (List<SipEvent>) -> Unit): Boolean = sip.post {
        // Built on the worker so calls is read consistently: the registration comes first, then
        // each live call's Incoming event if it is incoming and its last phase, then the audio
        // state while a call holds audio.
        val events = mutableListOf<SipEvent>(registration)
        for (session in calls.values) {
            if (session.ended) continue
            if (session.details.direction == CallDirection.INCOMING) {
                events.add(SipEvent.Incoming(session.details))
            }
            session.lastPhase?.let {
                events.add(SipEvent.CallState(session.details.callId, it, muted = session.muted))
            }
        }
        if (audio.inCall) events.add(audio.snapshot())
        done(events)
    }

    fun keepAlive(done: (Boolean) -> Unit): Boolean = sip.post {
        // These inputs feed KeepAlivePolicy. The registering age is passed only while REGISTERING
        // with a recorded start; e.g. a start 12000 ms ago passes 12000, otherwise null.
        val hasCredentials = credentials.load() != null
        val activeCall = hasActiveCall()
        val state = registration.state
        val now = SystemClock.elapsedRealtime()
        val since = registeringSince
        val action = KeepAlivePolicy.decide(
            hasCredentials,
            activeCall,
            account != null && ep != null,
            state == RegState.REGISTERED,
            if (state == RegState.REGISTERING && since != 0L) now - since else null,
        )
        Log.i(TAG, "keep-alive ${action.name.lowercase()} (state=${state.wire})")
        // No action needed: the caller is answered at once with whether a call is active, not with
        // the registration state.
        if (action == KeepAlivePolicy.Action.NONE) {
            done(activeCall)
            return@post
        }
        keepAliveWaiters.add(done)
        // an attempt is already running; this caller is answered with it
        if (keepAliveWaiters.size > 1) return@post
        // The first waiter starts attempt 1 and arms a 10-second timeout; removeCallbacks first
        // keeps a stale timeout from staying queued next to the new one.
        keepAliveAttempt = 1
        sip.removeCallbacks(keepAliveTimeout)
        sip.postDelayed(keepAliveTimeout, 10_000L)
        try {
            ensureThread()
            // REGISTER builds or refreshes through registerNow, REBUILD tears down transports
            // first, and any other action re-sends REGISTER on the live account.
            when (action) {
                KeepAlivePolicy.Action.REGISTER -> registerNow()
                KeepAlivePolicy.Action.REBUILD -> rebuildNow()
                else -> account?.setRegistration(true)
            }
        } catch (e: Exception) {
            Log.w(TAG, "keep-alive: ${e.message}")
            // Only a SipException ends the attempt at once; other errors are just logged, and the
            // waiters stay pending until a registration result or the timeout answers them.
            if (e is SipException) finishKeepAlive(false)
        }
    }

    fun onNetworkChanged(): Boolean = sip.post {
        // With no account, a network change only triggers a register attempt when credentials are
        // stored; its failure is logged.
        if (account == null) {
            if (credentials.load() != null) {
                runCatching { registerNow() }
                    .onFailure { Log.w(TAG, "register after network change: ${it.message}") }
            }
            return@post
        }
        val endpoint = ep ?: return@post
        try {
            ensureThread()
            // During a call only pjsip's IP-change handling runs and transports stay in place; the
            // full rebuild waits in rebuildAfterCall.
            if (hasActiveCall()) {
                // keep the call alive; the transport is rebuilt once it ends
                rebuildAfterCall = true
                val prm = IpChangeParam()
                endpoint.handleIpChange(prm)
                prm.delete()
                return@post
            }
            rebuildNow()
        } catch (e: Exception) {
            Log.w(TAG, "network change handling failed", e)
            // Any failure in either path falls back to a full rebuild, whose own error is
            // swallowed.
            runCatching { rebuildNow() }
        }
    }

    private fun afterCall() {
        // flush work deferred while a call was running (credential change /
        // transport rebuild).
        if (hasActiveCall()) return
        // Posted by handleCallState, and it checks again here because a new call may have started
        // before this task ran.
        if (account == null) return
        try {
            when {
                rebuildAfterCall -> rebuildNow()
                registerAfterCall -> registerNow()
            }
        } catch (e: Exception) {
            Log.w(TAG, "after-call re-register: ${e.message}")
        }
    }

    // --- call control ---

    private fun answerNow(callId: String) {
        // Permission is checked first, so a missing microphone grant fails before the call is
        // touched; answering an outgoing, connected or already answered call does nothing.
        requireMic()
        val session = session(callId)
        if (session.details.direction != CallDirection.INCOMING || session.connected || session.answered) return
        CallOpParam(true).let { prm ->
            prm.statusCode = 200
            prm.opt.videoCount = 0
            try {
                session.call.answer(prm)
            } finally {
                prm.delete()
            }
        }
        // answered is set only after answer() returns, so a throw leaves the call answerable; once
        // set, later early states map to CONNECTING instead of RINGING.
        session.answered = true
        audio.startCall()
        setPhase(session, CallPhase.CONNECTING)
    }

    private fun appVersion(): String = try {
        // Returns "?" when the package info or its versionName is missing; the value goes into the
        // User-Agent.
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "?"
    } catch (_: Exception) {
        "?"
    }

    private fun emit(event: SipEvent) {
        if (event is SipEvent.Registration) {
            // Track when REGISTERING began, for the keep-alive policy.
            if (event.state == RegState.REGISTERING) {
                if (registration.state != RegState.REGISTERING) {
                    registeringSince = SystemClock.elapsedRealtime()
                }
            } else {
                registeringSince = 0L
            }
            registration = event
        }
        // Each listener is isolated: an exception is logged and the remaining listeners still
        // receive the event.
        for (listener in listeners) {
            try {
                listener.onSipEvent(event)
            } catch (e: Exception) {
                Log.w(TAG, "listener failed", e)
            }
        }
    }

    /**
     * Detail is given only for outgoing calls that never connected and were not hung up locally. A
     * parsed refusal reason wins; otherwise e.g. code 486 gives "sip_486", and codes outside
     * 400..699 such as 0 give null.
     */
    private fun endDetail(session: CallSession, code: Int, reason: String?): String? =
        when {
            session.connected || session.localHangup ||
                session.details.direction != CallDirection.OUTGOING -> null
            reason != null -> reason
            code in 400..699 -> "sip_${code}"
            else -> null
        }

    /**
     * Order matters: a declined incoming call has both rejected and localHangup set, and rejected
     * wins. For a connected call 408, 503 or any code of 700 or above is NETWORK_LOST, so 487
     * gives REMOTE_HANGUP; an unconnected incoming call ending with 200 is ANSWERED_ELSEWHERE.
     */
    private fun endReason(session: CallSession, code: Int): EndReason = when {
        session.rejected -> EndReason.REJECTED
        session.localHangup -> EndReason.LOCAL_HANGUP
        session.connected -> when (code) {
            408, 503 -> EndReason.NETWORK_LOST
            else -> if (code >= 700) EndReason.NETWORK_LOST else EndReason.REMOTE_HANGUP
        }
        session.details.direction == CallDirection.INCOMING -> when (code) {
            // 200 = answered on another device
            200 -> EndReason.ANSWERED_ELSEWHERE
            else -> EndReason.MISSED
        }
        else -> when (code) {
            486, 600, 603 -> EndReason.BUSY
            408, 503 -> EndReason.NETWORK_LOST
            else -> EndReason.FAILED
        }
    }

    /** Create the endpoint on first register; idempotent afterwards. */
    private fun ensureEndpoint(): Endpoint {
        ep?.let { return it }
        // The native libraries are loaded only when an endpoint is about to be created.
        loadLibraries()
        val endpoint = Endpoint()
        try {
            startEndpoint(endpoint)
        } catch (e: Exception) {
            // A failed start destroys and releases the half-built endpoint and leaves ep null, so
            // the next register starts again from scratch.
            runCatching { endpoint.libDestroy() }
            endpoint.delete()
            logWriter = null
            throw e
        }
        ep = endpoint
        Log.i(TAG, "pjsua2 started ${endpoint.libVersion().full}")
        return endpoint
    }

    /** Registers the current thread with pjsip if it is not yet known to it. */
    private fun ensureThread() {
        // Does nothing before the endpoint exists; pjsip expects threads calling into it to be
        // registered, so the worker registers itself on first use under its own name.
        val endpoint = ep ?: return
        if (!endpoint.libIsThreadRegistered()) {
            endpoint.libRegisterThread(Thread.currentThread().name)
        }
    }

    private fun ensureTransport(endpoint: Endpoint, name: String): Int {
        // A name already in transports returns its id without creating anything, so repeated
        // registers share one transport until rebuildNow clears the map.
        transports[name]?.let { return it }
        val cfg = TransportConfig()
        cfg.port = 0   // dynamic bind
        // Names other than tls and tcp become UDP; registerNow only passes what transportOf
        // allows.
        val type = when (name) {
            "tls" -> {
                cfg.tlsConfig.method = pjsip_ssl_method.PJSIP_SSLV23_METHOD
                cfg.tlsConfig.proto = 48L      // TLS 1.2 | TLS 1.3
                // Trust the bundled CA roots, if available.
                CaBundle.INSTANCE.ensure(app)?.let { cfg.tlsConfig.caListFile = it }
                // Server verification is on whether or not a CA bundle path was set.
                cfg.tlsConfig.verifyServer = true
                pjsip_transport_type_e.PJSIP_TRANSPORT_TLS
            }
            "tcp" -> pjsip_transport_type_e.PJSIP_TRANSPORT_TCP
            else -> pjsip_transport_type_e.PJSIP_TRANSPORT_UDP
        }
        val id = endpoint.transportCreate(type, cfg)
        cfg.delete()
        // Only an id that transportCreate returned is cached.
        transports[name] = id
        return id
    }

    /** Complete all in-flight keep-alive callers with the same outcome. */
    private fun finishKeepAlive(ok: Boolean) {
        // Cancels the timeout and resets the attempt, then copies and clears the list before
        // calling back; each callback's exception is logged so one failing waiter does not stop
        // the rest.
        sip.removeCallbacks(keepAliveTimeout)
        keepAliveAttempt = 0
        if (keepAliveWaiters.isEmpty()) return
        val waiters = keepAliveWaiters.toList()
        keepAliveWaiters.clear()
        for (done in waiters) runCatching { done(ok) }
            .onFailure { Log.w(TAG, "keep-alive waiter", it) }
    }

    private fun guarded(block: () -> Unit) {
        // Posts rather than runs inline, so callback work always executes on the worker after the
        // current task; any Throwable is logged and dropped instead of returning into pjsip.
        sip.post {
            try {
                ensureThread()
                block()
            } catch (t: Throwable) {
                Log.e(TAG, "sip callback failed", t)
            }
        }
    }

    private fun handleCallMedia(call: SipCall) {
        // Calls without a session or already ended are ignored, and unreadable call info ends the
        // handler quietly.
        val session = call.session ?: return
        if (session.ended) return
        val endpoint = this.ep ?: return
        val info = try {
            call.info
        } catch (_: Exception) {
            return
        }
        // Starts from the current flag, so streams with NONE or ERROR status leave held as it was.
        var nowHeld = session.held
        try {
            val media = info.media
            for (i in 0 until media.size) {
                val m = media[i]
                if (m.type != pjmedia_type.PJMEDIA_TYPE_AUDIO) continue
                when (m.status) {
                    // Active or remote-held audio is connected to playback; capture is connected
                    // only when not muted, and setMuteNow reconnects it later through the stored
                    // audioMedia. Either status clears held, because only a local hold pauses this
                    // side.
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE,
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD -> {
                        val audioMedia = call.getAudioMedia(i)
                        val devMgr = endpoint.audDevManager()
                        audioMedia.startTransmit(devMgr.getPlaybackDevMedia())
                        if (!session.muted) {
                            devMgr.getCaptureDevMedia().startTransmit(audioMedia)
                        }
                        session.audioMedia = audioMedia
                        nowHeld = false
                    }
                    pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD -> nowHeld = true
                    // NONE / ERROR: leave held as derived above
                    else -> Unit
                }
            }
        } finally {
            info.delete()
        }
        // A hold change alters the phase only once connected; before CONFIRMED the flag is just
        // stored, and the CONFIRMED branch then picks HELD or ACTIVE from it.
        if (nowHeld != session.held) {
            session.held = nowHeld
            if (session.connected) {
                setPhase(session, if (nowHeld) CallPhase.HELD else CallPhase.ACTIVE)
            }
        }
    }

    private fun handleCallState(call: SipCall, state: Int, code: Int, remoteCodename: String? = null) {
        val session = call.session ?: return
        // Late callbacks for a call already marked ended are ignored.
        if (session.ended) return
        when (state) {
            pjsip_inv_state.PJSIP_INV_STATE_CALLING,
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING,
            pjsip_inv_state.PJSIP_INV_STATE_EARLY -> {
                // Early states show RINGING only for an incoming call not yet answered locally,
                // otherwise CONNECTING; setPhase drops repeats, so RINGING after handleIncoming
                // emits nothing.
                val phase = if (session.details.direction == CallDirection.INCOMING && !session.answered) {
                    CallPhase.RINGING
                } else {
                    CallPhase.CONNECTING
                }
                setPhase(session, phase)
            }
            pjsip_inv_state.PJSIP_INV_STATE_CONNECTING ->
                setPhase(session, CallPhase.CONNECTING)
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                session.connected = true
                setPhase(session, if (session.held) CallPhase.HELD else CallPhase.ACTIVE)
            }
            pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED -> {
                // Marked ended first so later callbacks for this call are ignored; the end reason
                // comes from the session flags before the session leaves calls.
                session.ended = true
                if (debuggable) {
                    runCatching { Log.d(TAG, "call dump:\n" + call.dump(true, "  ")) }
                }
                val reason = endReason(session, code)
                session.audioMedia = null
                calls.remove(session.details.callId)
                emit(SipEvent.CallState(session.details.callId, CallPhase.ENDED, reason, detail = endDetail(session, code, remoteCodename)))
                // Deletion is posted, so the native call object is released in a later task rather
                // than inside this callback.
                guarded { call.delete() }
                // Audio is stopped and deferred work flushed only when no other call remains.
                if (!hasActiveCall()) {
                    audio.stopCall()
                    if ((rebuildAfterCall || registerAfterCall) && account != null) {
                        guarded { afterCall() }
                    }
                }
            }
            else -> Unit
        }
    }

    private fun handleIncoming(incoming: SipCall, wholeMsg: String?) {
        // If call info cannot be read, the wrapper is deleted and nothing is reported or sent.
        val info = try {
            incoming.info
        } catch (_: Exception) {
            incoming.delete()
            return
        }
        val callId = info.callIdString
        val remoteUri = info.remoteUri
        info.delete()
        // The busy check precedes header parsing, so a second call is refused with 486 without
        // reading its INVITE.
        if (hasActiveCall()) {
            // one call at a time: refuse the second with 486
            val prm = CallOpParam()
            prm.statusCode = 486
            runCatching { incoming.hangup(prm) }
            prm.delete()
            // Deleted in a later task, after the hangup has been attempted.
            guarded { incoming.delete() }
            return
        }

        // On a parse failure the caller is shown by the user part of the remote URI, or by an
        // empty string if that also fails.
        val details = try {
            SipMessageParser.INSTANCE.incoming(callId, remoteUri, wholeMsg)
        } catch (e: Exception) {
            // Headers unreadable: still ring with a degraded row.
            Log.w(TAG, "INVITE headers unreadable: ${e.javaClass.simpleName}")
            CallDetails(callId, runCatching { SipMessageParser.INSTANCE.userOf(remoteUri) }.getOrDefault(""), CallDirection.INCOMING)
        }

        val session = CallSession(incoming, details)
        incoming.session = session
        calls[callId] = session
        val ring = CallOpParam()
        ring.statusCode = 180
        // Sends 180 Ringing; a failure is logged and the call still rings locally.
        runCatching { incoming.answer(ring) }
            .onFailure { Log.w(TAG, "180 failed", it) }
        ring.delete()
        // lastPhase is set directly instead of through setPhase, so only the Incoming event goes
        // out, and a following INCOMING or EARLY state emits no duplicate RINGING.
        session.lastPhase = CallPhase.RINGING
        emit(SipEvent.Incoming(session.details))
    }

    private fun handleRegState(code: Int, expiring: Boolean, reason: String) {
        // Ignore results that arrive after the account was torn down.
        if (account == null) return

        // Examples: 200 with an active registration is REGISTERED; 200 without one is a finished
        // unregister; 407 is "auth"; 503 whose reason mentions TLS is "tls" because that check
        // comes first; 0 or 408 is "network"; 480 "Temporarily Unavailable" gives "480 Temporarily
        // Unavailable".
        val event = when {
            code / 100 == 2 && expiring -> SipEvent.Registration(RegState.REGISTERED)
            code / 100 == 2 -> SipEvent.Registration(RegState.UNREGISTERED)
            code == 401 || code == 403 || code == 407 -> SipEvent.Registration(RegState.FAILED, "auth")
            reason.contains("SSL", true) || reason.contains("TLS", true) ->
                SipEvent.Registration(RegState.FAILED, "tls")
            code == 408 || code == 502 || code == 503 ||
                code == 0 || code >= 700 -> SipEvent.Registration(RegState.FAILED, "network")
            else -> SipEvent.Registration(RegState.FAILED, "${code} ${reason}".trim())
        }
        Log.i(TAG, "registration ${event.state.wire} ($code)")
        if (event.state == RegState.REGISTERED) lastRegisteredAt = SystemClock.elapsedRealtime()
        // Compared by equals with the last emitted registration, so an equal result is not emitted
        // again.
        if (event != registration) emit(event)
        // Success answers the waiters true. A network failure on attempt 1 skips the wait and goes
        // straight to the one rebuild, and any other failure answers false. UNREGISTERED leaves
        // them for the timeout.
        if (keepAliveWaiters.isNotEmpty()) {
            if (event.state == RegState.REGISTERED) finishKeepAlive(true)
            else if (event.state == RegState.FAILED && event.reason == "network" &&
                keepAliveAttempt == 1) {
                // network failure on the first attempt: rebuild once now
                sip.removeCallbacks(keepAliveTimeout)
                onKeepAliveTimeout()
            }
            else if (event.state == RegState.FAILED) finishKeepAlive(false)
        }
    }

    private fun hangupNow(callId: String) {
        // Unlike session(), an unknown ID throws but an ended call returns quietly; localHangup is
        // set before hanging up so endReason reports the local side.
        val session = calls[callId] ?: throw SipException("no_call", "no call")
        if (session.ended) return
        session.localHangup = true
        val prm = CallOpParam()
        // ringing incoming declines with 486
        if (session.details.direction == CallDirection.INCOMING && !session.answered) {
            session.rejected = true
            prm.statusCode = 486
        }
        try {
            session.call.hangup(prm)
        } finally {
            prm.delete()
        }
    }

    private fun holdNow(callId: String, onHold: Boolean) {
        val session = session(callId)
        // No-op unless connected and the requested state differs; held is not changed here but
        // follows the media update pjsip reports afterwards.
        if (!session.connected || session.held == onHold) return
        val prm = CallOpParam(true)
        prm.opt.videoCount = 0   // audio only
        try {
            if (onHold) session.call.setHold(prm)
            else {
                // Unhold sends a re-INVITE carrying the unhold flag instead of a hold request.
                prm.opt.flag = pjsua_call_flag.PJSUA_CALL_UNHOLD.toLong()
                session.call.reinvite(prm)
            }
        } finally {
            prm.delete()
        }
    }

    private fun makeCallNow(number: String): String {
        // Checks run in order: permission, account, one call at a time, domain, then the number.
        // Example: "+20 12" with domain d dials "sip:+2012@d", while a sip: URI is used as given.
        requireMic()
        val account = this.account ?: throw SipException("no_credentials", "not registered")
        if (hasActiveCall()) throw SipException("busy", "call in progress")
        val domain = accountDomain ?: throw SipException("no_credentials", "no domain")

        val target = normalizeTarget(number)
            .let { if (it.startsWith("sip:")) it else "sip:$it@$domain" }
        val call = SipCall(account)
        CallOpParam(true).let { prm ->
            prm.opt.videoCount = 0   // audio only
            try {
                call.makeCall(target, prm)
            } catch (e: Exception) {
                // On failure the wrapper is deleted and the error rewrapped as "failed".
                call.delete()
                throw SipException("failed", "makeCall failed", e)
            } finally {
                prm.delete()
            }
        }
        // The session is stored after makeCall returns; callbacks fired meanwhile are queued by
        // guarded behind this task, so they find call.session already set.
        val ci = call.info
        val callId = ci.callIdString
        ci.delete()
        val details = CallDetails(callId, SipMessageParser.INSTANCE.userOf(target), CallDirection.OUTGOING)
        val session = CallSession(call, details)
        call.session = session
        calls[callId] = session
        audio.startCall()
        setPhase(session, CallPhase.CONNECTING)
        return callId
    }

    private fun onKeepAliveTimeout() {
        // Runs from the armed timeout, or early from handleRegState. On attempt 1 with an account
        // and no call it moves to attempt 2, re-arms 10 seconds and rebuilds; otherwise waiters
        // learn whether the state is REGISTERED.
        if (keepAliveWaiters.isEmpty()) return
        if (keepAliveAttempt == 1 && account != null && !hasActiveCall()) {
            keepAliveAttempt = 2
            Log.i(TAG, "keep-alive: no REGISTER response; rebuilding transport")
            sip.postDelayed(keepAliveTimeout, 10_000L)
            try {
                ensureThread()
                rebuildNow()
            } catch (e: Exception) {
                Log.w(TAG, "keep-alive rebuild: ${e.message}")
                finishKeepAlive(false)
            }
            return
        }
        finishKeepAlive(registration.state == RegState.REGISTERED)
    }

    /** Close every transport and the account, then register again. */
    private fun rebuildNow() {
        // Both deferred flags are cleared first, since this rebuild also covers a pending
        // re-register; without an endpoint nothing is torn down or registered.
        rebuildAfterCall = false
        registerAfterCall = false
        val endpoint = ep ?: return
        destroyAccount()
        // Close errors are ignored so every id is tried and the map is still cleared, letting
        // registerNow create fresh transports.
        for (id in transports.values) {
            runCatching { endpoint.transportClose(id) }
        }
        transports.clear()
        Log.i(TAG, "transport rebuilt after network change")
        registerNow()
    }

    private fun registerNow() {
        // Missing or expired credentials throw no_credentials; the expired case also emits FAILED
        // so listeners see the cause.
        val creds = credentials.load() ?: throw SipException("no_credentials", "no credentials")
        if (creds.isExpired()) {
            emit(SipEvent.Registration(RegState.FAILED, "credentials_expired"))
            throw SipException("no_credentials", "credentials expired")
        }
        val endpoint = ensureEndpoint()
        ensureThread()

        val transport = transportOf(creds)
        val transportId = ensureTransport(endpoint, transport)

        // Account key: a hash of every field that shapes the account config, the transport name
        // included, so changing any of them builds a new account, while an identical set only
        // refreshes.
        val key = listOf(
            creds.username, creds.password, creds.domain, creds.port,
            transport, creds.srtp, creds.registerExpires, creds.keepaliveSeconds,
        ).joinToString("|").hashCode().toString()
        val live = account
        if (live != null && key == accountKey) {
            // Same credentials: REGISTER is re-sent on the live account, with REGISTERING emitted
            // only when not already registered or registering.
            if (registration.state != RegState.REGISTERED &&
                registration.state != RegState.REGISTERING) {
                emit(SipEvent.Registration(RegState.REGISTERING))
            }
            live.setRegistration(true)
            return
        }
        if (live != null && hasActiveCall()) {
            // Deferred re-register, done once the call ends.
            registerAfterCall = true
            Log.i(TAG, "new credentials during call; re-register after call")
            return
        }
        registerAfterCall = false
        destroyAccount()

        // Example: domain d, port 5061 and tls give "sip:d:5061;transport=tls", which is also the
        // outbound proxy with ";lr" appended.
        val registrar = "sip:${creds.domain}:${creds.port};transport=$transport"
        val cfg = AccountConfig()
        cfg.idUri = "sip:${creds.username}@${creds.domain}"
        cfg.regConfig.apply {
            this.registrarUri = registrar
            timeoutSec = (creds.registerExpires ?: DEFAULT_EXPIRES).toLong()
            firstRetryIntervalSec = 3
            retryIntervalSec = 30
            randomRetryIntervalSec = 10
            dropCallsOnFail = false
        }
        cfg.sipConfig.apply {
            // "*" realm matches any challenge realm
            authCreds.add(AuthCredInfo("digest", "*", creds.username, 0, creds.password))
            proxies.add("$registrar;lr")
            // Pin the account to the matching transport.
            this.transportId = transportId
        }
        cfg.natConfig.apply {
            sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DISABLED
            mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DISABLED
            iceEnabled = false
            turnEnabled = false
            contactRewriteUse = 1
            viaRewriteUse = 1
            sdpNatRewriteUse = 0
            // Defaults to 25 seconds when the credentials give no keep-alive interval.
            udpKaIntervalSec = (creds.keepaliveSeconds ?: 25).toLong()
        }
        cfg.mediaConfig.apply {
            // Matched case-insensitively; null or any other value disables SRTP.
            srtpUse = when (creds.srtp?.lowercase()) {
                "sdes" -> pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY
                "mandatory" -> pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY
                "optional" -> pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL
                else -> pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED
            }
            srtpSecureSignaling = 0
        }

        val acc = SipAccount()
        // REGISTERING goes out before create; a create failure releases the account object and
        // turns it into FAILED "config".
        emit(SipEvent.Registration(RegState.REGISTERING))
        try {
            acc.create(cfg, true)
        } catch (e: Exception) {
            acc.delete()
            emit(SipEvent.Registration(RegState.FAILED, "config"))
            throw e
        } finally {
            cfg.delete()
        }
        // Set only after create succeeds; registration callbacks check account in a later worker
        // task, so they already see this one.
        account = acc
        accountKey = key
        accountDomain = creds.domain
    }

    private fun requireMic() {
        if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) throw SipException("permission_denied", "RECORD_AUDIO")
    }

    /**
     * Shared lookup for answer, hold, mute and DTMF: a missing or ended call throws no_call.
     */
    private fun session(callId: String): CallSession =
        calls[callId]?.takeIf { !it.ended } ?: throw SipException("no_call", "no call")

    private fun setCodecPriorities(endpoint: Endpoint) {
        // Higher numbers are preferred, so PCMA comes first, then Opus, PCMU and G.722, with speex
        // at 0; codecs the library lacks are logged and skipped.
        val plan = listOf(
            "PCMA/8000" to 255, "opus/48000" to 240, "PCMU/8000" to 230,
            "G722/16000" to 220, "speex" to 0,
        )
        for ((id, priority) in plan) {
            runCatching { endpoint.codecSetPriority(id, priority.toShort()) }
                .onFailure { Log.d(TAG, "codec $id not available") }
        }
    }

    private fun setPhase(session: CallSession, phase: CallPhase) {
        // Emits only on a real change, so repeated pjsip states give no duplicate events.
        if (session.lastPhase == phase) return
        session.lastPhase = phase
        emit(SipEvent.CallState(session.details.callId, phase, muted = session.muted))
    }

    private fun setMuteNow(callId: String, muted: Boolean) {
        val session = session(callId)
        // The flag is stored first; if audio is not attached yet, handleCallMedia honours it
        // later. The event bypasses setPhase, so listeners see the new mute value under the same
        // phase, and nothing is emitted before the first phase.
        session.muted = muted
        val media = session.audioMedia
        val endpoint = ep
        if (media != null && endpoint != null) {
            val capture = endpoint.audDevManager().getCaptureDevMedia()
            if (muted) capture.stopTransmit(media) else capture.startTransmit(media)
        }
        session.lastPhase?.let { emit(SipEvent.CallState(callId, it, muted = muted)) }
    }

    private fun startEndpoint(endpoint: Endpoint) {
        // Order is fixed: libCreate, then libInit with the config, then libStart, then codec
        // priorities.
        endpoint.libCreate()
        val cfg = EpConfig()
        cfg.uaConfig.apply {
            userAgent = "Gartatro-Android/${appVersion()}"
            threadCnt = 1
            mainThreadOnly = false
            maxCalls = 4
        }
        // Bridge pjsip logging to logcat.
        PjLogWriter().let { writer ->
            logWriter = writer
            cfg.logConfig.apply {
                this.writer = writer
                level = if (debuggable) 4 else 1   // full only when debuggable
                consoleLevel = if (debuggable) 4 else 1
                msgLogging = if (debuggable) 1 else 0
                decor = 0
            }
        }
        cfg.medConfig.apply {
            clockRate = 16000     // wideband
            noVad = true
            ecTailLen = 200
            sndAutoCloseTime = 1
            ecOptions = 0
        }
        try {
            endpoint.libInit(cfg)
        } finally {
            cfg.delete()
        }
        endpoint.libStart()
        setCodecPriorities(endpoint)
    }

    /** Runs [block] on the worker and reports its result to [done]. */
    private fun <T> submit(done: ((Result<T>) -> Unit)?, block: () -> T) {
        sip.post {
            // done runs on the worker thread. A SipException passes through unchanged; any other
            // Throwable is logged and wrapped as a "failed" SipException carrying the original as
            // cause.
            val outcome: Result<T> = try {
                ensureThread()
                Result.success(block())
            } catch (e: SipException) {
                Result.failure(e)
            } catch (t: Throwable) {
                Log.e(TAG, "sip op failed", t)
                Result.failure(SipException("failed", t.message ?: "failed", t))
            }
            done?.invoke(outcome)
        }
    }

    /**
     * Example: "TLS" becomes "tls" and is always allowed; "tcp" or "udp" pass only in debuggable
     * builds, and anything else throws invalid_argument.
     */
    @Throws(SipException::class)
    private fun transportOf(creds: SipCredentials): String {
        val requested = creds.transport.lowercase()
        // plain transports only in debuggable builds
        val allowed = requested == "tls" || ((requested == "tcp" || requested == "udp") && debuggable)
        if (!allowed) throw SipException("invalid_argument", "transport $requested not allowed")
        return requested
    }

    private fun unregisterNow() {
        // Still announce when there is no account.
        if (account == null) {
            emit(SipEvent.Registration(RegState.UNREGISTERED))
            return
        }
        // Every call is hung up with errors ignored before the account goes, and UNREGISTERED is
        // emitted either way.
        calls.values.toList().forEach { runCatching { hangupNow(it.details.callId) } }
        destroyAccount()
        emit(SipEvent.Registration(RegState.UNREGISTERED))
    }

    private fun destroyAccount() {
        // account and accountKey are cleared before shutdown, so registration callbacks during or
        // after it fail the identity and null checks; shutdown errors are logged and the object is
        // still deleted.
        val live = account ?: return
        account = null
        accountKey = null
        try {
            live.shutdown()
        } catch (e: Exception) {
            Log.w(TAG, "account shutdown", e)
        }
        live.delete()
    }

    private fun dtmfNow(callId: String, digits: String) {
        val session = session(callId)
        // Characters outside 0-9, *, # and A-D in either case are dropped; e.g. "1-a 9#x" sends
        // "1a9#", and input with nothing left throws invalid_argument.
        val filtered = buildString {
            for (c in digits) if (c in "0123456789*#ABCDabcd") append(c)
        }
        if (filtered.isEmpty()) throw SipException("invalid_argument", "digits")
        session.call.dialDtmf(filtered)
    }

    /**
     * Account subclass whose callbacks copy values out of their parameter and re-post the handling
     * to the worker.
     */
    inner class SipAccount : Account() {
        // pjsip callbacks: read what is needed synchronously, then hand over
        // to the worker.

        override fun onRegState(prm: OnRegStateParam) {
            val code = prm.code
            val reason = prm.reason ?: ""
            // regIsActive tells a successful register from a successful unregister; unreadable
            // info counts as not active.
            val expiring = try {
                val ai = info
                val active = ai.regIsActive
                ai.delete()
                active
            } catch (_: Exception) {
                false
            }
            guarded {
                // Checked on the worker, so results from an account replaced or destroyed in the
                // meantime are dropped.
                if (this@SipManager.account === this) handleRegState(code, expiring, reason)
            }
        }

        override fun onIncomingCall(prm: OnIncomingCallParam) {
            val acc = this
            // The call wrapper is created right away with pjsip's call id; every decision, refusal
            // included, is made later in handleIncoming.
            val incoming = SipCall(acc, prm.callId)
            val wholeMsg = try {
                prm.rdata.wholeMsg
            } catch (_: Exception) {
                null
            }
            guarded { handleIncoming(incoming, wholeMsg) }
        }

        override fun onRegStarted(prm: OnRegStartedParam) {
            val renew = prm.renew
            guarded { onRegStartedNow(this, renew) }
        }
    }

    /**
     * A renewal on the current account moves an idle or failed state back to REGISTERING; first
     * registrations already get that event from registerNow.
     */
    private fun onRegStartedNow(acc: SipAccount, renew: Boolean) {
        val state = registration.state
        if (renew && account === acc &&
            state != RegState.REGISTERED && state != RegState.REGISTERING) {
            emit(SipEvent.Registration(RegState.REGISTERING))
        }
    }

    // --- pjsip handlers → internal state machine (worker thread) ---

    inner class SipCall : Call {
        /**
         * Returns a parsed refusal only when the state change came from a received message within
         * a transaction; other events or read errors give null.
         */
        private fun refusalOf(prm: OnCallStateParam): String? {
            return try {
                val event = prm.e
                if (event.type != pjsip_event_id_e.PJSIP_EVENT_TSX_STATE) return null
                val tsx = event.body.tsxState
                if (tsx.type != pjsip_event_id_e.PJSIP_EVENT_RX_MSG) return null
                SipMessageParser.INSTANCE.refusalReason(tsx.src.rdata.wholeMsg)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Set by makeCallNow or handleIncoming once the session exists; handlers ignore calls
         * without one, such as a refused second call.
         */
        var session: CallSession? = null

        // (Account) for outgoing calls, (Account, callId) for incoming ones.
        constructor(acc: Account) : super(acc)
        constructor(acc: Account, callId: Int) : super(acc, callId)

        override fun onCallState(prm: OnCallStateParam) {
            // Unreadable info becomes DISCONNECTED with code 0, which ends the session:
            // REMOTE_HANGUP if connected, MISSED if incoming, FAILED if outgoing, unless a hangup
            // flag ranks first.
            val (state, code) = try {
                val ci = info
                val read = Pair(ci.state, ci.lastStatusCode)
                ci.delete()
                read
            } catch (_: Exception) {
                // Unreadable state is treated as disconnected.
                Pair(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 0)
            }
            // Read the refusal from the event now; prm must not reach the worker.
            val refusal = if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                refusalOf(prm) else null
            guarded { handleCallState(this, state, code, refusal) }
        }

        override fun onCallMediaState(prm: OnCallMediaStateParam) {
            // Media handling also runs on the worker, after any state update queued before it.
            guarded { handleCallMedia(this) }
        }
    }

    // --- diagnostics: pjsip writer → logcat ---

    class PjLogWriter : LogWriter() {
        override fun write(entry: LogEntry) {
            // pjsip levels 0 and 1 map to ERROR, 2 to WARN, 3 to INFO, and anything higher to
            // DEBUG, all under one tag.
            val priority = when {
                entry.level <= 1 -> Log.ERROR
                entry.level == 2 -> Log.WARN
                entry.level == 3 -> Log.INFO
                else -> Log.DEBUG
            }
            // drop the trailing line break
            Log.println(priority, "pjsip", entry.msg.trimEnd())
        }
    }
}
