/*
 * Bridges Flutter to a native SIP stack: Dart commands arrive through the method channel and go to
 * SipManager or CallCoordinator, and SIP events go back to Dart through the event stream.
 * Asynchronous SIP results return through reply(), which posts them to the main looper before
 * completing the Dart Result. The same main-thread posting is used for live events and for the
 * state snapshot replayed on each onListen. A permission request is held in pendingPermission
 * until the host Activity forwards the outcome to onPermissionResult, and detach() releases
 * channels, listener and any pending request.
 */
package com.gartatro.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.gartatro.app.call.CallCoordinator
import com.gartatro.app.service.CredentialWatch
import com.gartatro.app.service.StandbyService
import com.gartatro.app.sip.AudioRouteType
import com.gartatro.app.sip.LineRefresh
import com.gartatro.app.sip.LineRefreshPolicy
import com.gartatro.app.sip.SipCredentials
import com.gartatro.app.sip.SipEvent
import com.gartatro.app.sip.SipException
import com.gartatro.app.sip.SipListener
import com.gartatro.app.sip.SipManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference
import java.time.Instant

/**
 * Bridge Flutter ↔ backend SIP natif.
 *
 * - [MethodChannel] `com.gartatro.app/telephony` : commandes depuis le Dart
 *   (makeCall, setCredentials, clearCredentials, register, answer, hangup, hold,
 *   setMute, dtmf, setAudioRoute, setSpeaker, requestPermission, unregister).
 * - [EventChannel] `com.gartatro.app/telephony/events` : événements SIP poussés
 *   vers le Dart.
 */
class TelephonyPlugin private constructor(
    activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler, SipListener {

    // Contexte applicatif : pas de fuite d'Activity ; l'Activity (WeakReference)
    // reste utile pour présenter les demandes de permission.
    private val app: Context = activity.applicationContext
    /**
     * Held weakly so the plugin does not keep the Activity alive; once it is collected, permission
     * requests that need a dialog answer false.
     */
    private val activityRef = WeakReference(activity)
    private val sip = SipManager.get(app)
    /**
     * Channel Results and the event sink are touched only inside posts to this handler, so
     * callbacks arriving on other threads still reach Dart from the main looper.
     */
    private val main = Handler(Looper.getMainLooper())

    private val methods = MethodChannel(messenger, METHODS)
    private val events = EventChannel(messenger, EVENTS)

    /**
     * Null while Dart has no active listener; events arriving then are dropped.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Allows only one permission dialog at a time; a second request made while this is set gets
     * false.
     */
    private var pendingPermission: MethodChannel.Result? = null

    init {
        // The same install call is repeated wherever the coordinator is needed, and its return
        // value is the object used.
        CallCoordinator.install(app)
        methods.setMethodCallHandler(this)
        events.setStreamHandler(this)
    }

    // Transmet le résultat d'une opération SIP au Dart, sur le thread principal.
    private fun <T> reply(result: MethodChannel.Result, onSuccess: (() -> Unit)? = null): (Result<T>) -> Unit =
        { outcome ->
            main.post {
                // A failed outcome becomes a channel error; a success runs onSuccess first, then
                // completes the Result.
                val error = outcome.exceptionOrNull()
                if (error == null) {
                    onSuccess?.invoke()
                    val value = outcome.getOrNull()
                    // Unit results are sent as null, since the standard channel codec has no
                    // encoding for Unit.
                    result.success(if (value is Unit) null else value)
                } else {
                    // A SipException keeps its own code, for example "invalid_argument"; any other
                    // throwable is reported as "failed".
                    result.error((error as? SipException)?.code ?: "failed", error.message, null)
                }
            }
        }

    // ── MethodCallHandler ───────────────────────────────────────────────

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "setCredentials" -> sip.setCredentials(parseCredentials(call), null, parseLine(call), reply(result) {
                    // After credentials are stored: if standby is enabled but startIfEnabled
                    // returns false, registration is started directly so the line still registers.
                    CredentialWatch.onCredentialsUpdated(app)
                    if (StandbyService.isEnabled(app) && !StandbyService.startIfEnabled(app)) sip.register()
                })
                "clearCredentials" -> { StandbyService.stop(app); StandbyService.resetPrefs(app); sip.clearCredentials(reply(result) { CredentialWatch.onCredentialsUpdated(app) }) }
                "register" -> sip.register(reply(result))
                "unregister" -> sip.unregister(reply(result))
                "makeCall" -> CallCoordinator.install(app).placeOutgoing(required(call, "number"), reply(result))
                "answer" -> answer(required(call, "callId"), result)
                "hangup" -> sip.hangup(required(call, "callId"), reply(result))
                "hold" -> sip.hold(required(call, "callId"), call.argument<Boolean>("hold") ?: true, reply(result))
                "setMute" -> sip.setMute(required(call, "callId"), call.argument<Boolean>("muted") ?: false, reply(result))
                "dtmf" -> sip.dtmf(required(call, "callId"), required(call, "digits"), reply(result))
                "setAudioRoute" -> {
                    val routes = CallCoordinator.install(app)
                    // Applied synchronously, so Dart gets success at once rather than waiting on a
                    // callback.
                    routes.setAudioRoute(AudioRouteType.fromWire(call.argument<String>("route")))
                    result.success(null)
                }
                "setSpeaker" -> {
                    // On true the route is forced to SPEAKER; otherwise null is passed and the
                    // choice is left to the coordinator.
                    CallCoordinator.install(app).setAudioRoute(if (call.argument<Boolean>("on") ?: false) AudioRouteType.SPEAKER else null)
                    result.success(null)
                }
                "requestPermission" -> requestPermission(call.argument<String>("permission"), result)
                else -> result.notImplemented()
            }
        } catch (e: SipException) {
            // Reached synchronously, for example when required() finds an argument missing or
            // empty.
            result.error(e.code, e.message, null)
        } catch (e: Exception) {
            // Toute autre erreur est signalée comme argument invalide.
            result.error("invalid_argument", e.message, null)
        }
    }

    // ── Réponse SIP ─────────────────────────────────────────────────────
    // Un appel connu du CallCoordinator est répondu par lui ; sinon la réponse
    // passe directement par SipManager.
    private fun answer(callId: String, result: MethodChannel.Result) {
        val coordinator = CallCoordinator.install(app)
        if (coordinator.details(callId) != null) {
            // The coordinator reports an error code string or null; that code becomes the channel
            // error code.
            coordinator.answer(callId) { error ->
                if (error == null) {
                    result.success(null)
                } else {
                    result.error(error, "answer failed", null)
                }
            }
        } else {
            // Calls not tracked by the coordinator are answered through SipManager with the usual
            // reply path.
            sip.answer(callId, reply(result))
        }
    }

    // ── SipListener → EventChannel ──────────────────────────────────────

    override fun onSipEvent(event: SipEvent) {
        // The map is built on the calling thread; only delivery moves to the main looper.
        val map = event.toMap()
        main.post { sink?.success(map) }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        // The listener is added before the snapshot is requested, so current state is replayed and
        // later changes still arrive.
        sip.addListener(this)
        // Rejoue l'état courant vers le Dart.
        sip.snapshot { list ->
            main.post {
                // The sink is read again when the post runs, so a replay queued before onCancel is
                // dropped.
                for (event in list) sink?.success(event.toMap())
            }
        }
    }

    override fun onCancel(arguments: Any?) {
        sip.removeListener(this)
        sink = null
    }

    // ── Permissions runtime ─────────────────────────────────────────────

    private fun requestPermission(permission: String?, result: MethodChannel.Result) {
        // "bluetooth" maps to null below Android S, where no runtime grant exists; any other name
        // returns an invalid_argument error.
        val manifest = when (permission) {
            "microphone" -> Manifest.permission.RECORD_AUDIO
            "bluetooth" ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else null
            else -> return result.error("invalid_argument", "permission", null)
        }
        // Permission déjà accordée (ou SDK trop ancien pour la demander) : répondre
        // immédiatement, sans exiger d'Activity pour présenter un dialogue inutile.
        if (manifest == null || app.checkSelfPermission(manifest) == PackageManager.PERMISSION_GRANTED) {
            // A null permission (older SDK) counts as granted, so "bluetooth" on such devices
            // yields true.
            result.success(true)
            return
        }
        // Permission à demander (dialogue système) : l'Activity est nécessaire.
        val activity = activityRef.get()
        // No Activity to show the dialog, or a dialog already pending: answer false instead of
        // waiting.
        if (activity == null || pendingPermission != null) {
            result.success(false)
            return
        }
        pendingPermission = result
        // The Result stays open until the host forwards the outcome with this request code to
        // onPermissionResult.
        activity.requestPermissions(arrayOf(manifest), REQ_PERMISSION)
    }

    /** Traite le résultat d'une demande de permission ; renvoie false si le code ne correspond pas. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Returning false lets the host pass foreign request codes to other handlers.
        if (requestCode != REQ_PERMISSION) return false
        // The code is still claimed when nothing is pending, for example after detach() has
        // already answered.
        val pending = pendingPermission ?: return true
        pendingPermission = null
        // An empty array, as when the dialog is dismissed, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        pending.success(granted)
        return true
    }

    // ── helpers ─────────────────────────────────────────────────────────

    private fun parseCredentials(call: MethodCall): SipCredentials {
        // Port defaults to 5061 and transport to "tls"; username, password, domain and expiresAt
        // must be present, and the other fields may be null.
        val creds = SipCredentials(
            username = required(call, "username"),
            password = required(call, "password"),
            domain = required(call, "domain"),
            port = call.argument<Int>("port") ?: 5061,
            transport = call.argument<String>("transport") ?: "tls",
            expiresAtMillis = parseMillis(call, "expiresAt")
                ?: throw SipException("invalid_argument", "missing expiresAt"),
            displayName = call.argument<String>("displayName"),
            srtp = call.argument<String>("srtp"),
            registerExpires = call.argument<Int>("registerExpires"),
            keepaliveSeconds = call.argument<Int>("keepaliveSeconds"),
            refreshAfterMillis = parseMillis(call, "refreshAfter"),
        )
        return creds
    }

    /**
     * Expects an ISO-8601 instant string such as one ending in Z; a parse failure propagates and
     * onMethodCall reports invalid_argument.
     */
    private fun parseMillis(call: MethodCall, key: String): Long? =
        call.argument<String>(key)?.let { Instant.parse(it).toEpochMilli() }

    private fun parseLine(call: MethodCall): LineRefresh? {
        // Both the token and the refresh URL must be non-empty; if either is missing, no line
        // refresh is configured.
        val token = call.argument<String>("lineToken")?.takeIf { it.isNotEmpty() } ?: return null
        val refreshUrl = call.argument<String>("lineRefreshUrl")?.takeIf { it.isNotEmpty() } ?: return null
        val headers = buildMap {
            // Non-string keys and null values are skipped, and other values are stringified, so an
            // Int 3 becomes "3".
            call.argument<Map<*, *>>("lineHeaders")?.forEach { (key, value) ->
                if (key is String && value != null) put(key, value.toString())
            }
        }
        return LineRefresh(
            url = refreshUrl,
            token = token,
            expiresAtMillis = LineRefreshPolicy.INSTANCE.isoMillis(call.argument<String>("lineTokenExpiresAt")),
            headers = headers,
        )
    }

    /**
     * An empty string is treated the same as an absent argument.
     */
    private fun required(call: MethodCall, key: String): String =
        call.argument<String>(key)?.takeIf { it.isNotEmpty() }
            ?: throw SipException("invalid_argument", "missing $key")

    /** Libère les canaux et le listener SIP. */
    fun detach() {
        // Any open permission Result is answered false so the Dart caller is not left waiting.
        pendingPermission?.success(false); pendingPermission = null
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
        sip.removeListener(this)
        sink = null
    }

    companion object {
        const val METHODS = "com.gartatro.app/telephony"
        const val EVENTS = "com.gartatro.app/telephony/events"
        /**
         * Matches this plugin's permission requests in onPermissionResult.
         */
        private const val REQ_PERMISSION = 2017

        /** Crée le plugin et enregistre les canaux sur le messager fourni. */
        fun attach(activity: Activity, messenger: BinaryMessenger): TelephonyPlugin =
            TelephonyPlugin(activity, messenger)
    }
}
