/*
 * Connects one self-managed Telecom call with the app's call coordinator, passing state changes in
 * both directions. System callbacks (answer, reject, disconnect, hold, silence, route changes)
 * become coordinator calls keyed by the current details.callId. The coordinator calls markActive,
 * markEnded, markHeld and bind to push its own decisions back to the system. Audio routing depends
 * on the SDK level: from Android 14 it picks among the endpoints the system last reported, and
 * below that it uses the older audio-state route mask.
 */
package com.gartatro.app.telecom

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log
import com.gartatro.app.call.CallCoordinator
import com.gartatro.app.sip.AudioRouteType
import com.gartatro.app.sip.CallDetails
import com.gartatro.app.sip.EndReason

/**
 * One [Connection] per call. It is a thin translator: every user action is forwarded
 * to the [CallCoordinator], and state the coordinator already changed is mirrored onto
 * the connection so the system UI stays in step.
 */
class GartatroConnection(
    context: Context,
    details: CallDetails,
) : Connection() {

    /**
     * Only the application context is kept, and the coordinator getter passes it to
     * CallCoordinator.install.
     */
    private val app: Context = context.applicationContext

    @Volatile
    var details: CallDetails = details
        private set

    /**
     * Holds CallEndpoint objects from onAvailableCallEndpointsChanged, and requestEndpoint filters
     * them by type. The list is empty until the system reports endpoints, so route requests before
     * then return false.
     */
    private var endpoints: List<Any> = emptyList()

    init {
        setConnectionProperties(PROPERTY_SELF_MANAGED)
        setConnectionCapabilities(
            CAPABILITY_HOLD or CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE,
        )
        setAudioModeIsVoip(true)
        // The remote number becomes the scheme-specific part of a sip URI, with no fragment.
        setAddress(Uri.fromParts("sip", details.remoteNumber, null), TelecomManager.PRESENTATION_ALLOWED)
        details.callerName?.let { setCallerDisplayName(it, TelecomManager.PRESENTATION_ALLOWED) }
    }

    /**
     * Resolved through CallCoordinator.install on every access rather than stored in a field.
     */
    private val coordinator: CallCoordinator
        get() = CallCoordinator.install(app)

    override fun onShowIncomingCallUi() {
        coordinator.showIncomingUi(details.callId)
    }

    override fun onAnswer() {
        coordinator.answer(details.callId, fromFullScreen = true)
    }

    /**
     * The video state is ignored, so every answer takes the same coordinator path.
     */
    override fun onAnswer(videoState: Int) = onAnswer()

    override fun onReject() {
        coordinator.decline(details.callId)
    }

    /**
     * The reject reason is dropped and handled like a plain reject.
     */
    override fun onReject(rejectReason: Int) = onReject()

    override fun onDisconnect() {
        // User-triggered teardown, driven through the coordinator.
        if (details.callId.isEmpty()) {
            // No session to hang up, close the connection directly.
            markEnded(EndReason.LOCAL_HANGUP)
        } else {
            // The connection is not ended here; it stays open until markEnded is called.
            coordinator.hangup(details.callId)
        }
    }

    /**
     * Reusing onDisconnect gives aborts the same empty-callId check.
     */
    override fun onAbort() {
        // System-initiated teardown.
        onDisconnect()
    }

    override fun onHold() {
        coordinator.hold(details.callId, held = true)
    }

    override fun onUnhold() {
        coordinator.hold(details.callId, held = false)
    }

    override fun onSilence() {
        coordinator.silence(details.callId)
    }

    override fun onAvailableCallEndpointsChanged(availableEndpoints: List<CallEndpoint>) {
        // Remember the endpoints the system currently offers.
        endpoints = availableEndpoints.toList()
    }

    /**
     * Endpoint types other than the four mapped ones give null and are not forwarded.
     */
    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        // The route in effect, however it got there.
        routeOfEndpoint(callEndpoint.endpointType)?.let {
            coordinator.onSystemRoute(details.callId, it)
        }
    }

    /**
     * The early return means that on Android 14 and later only onCallEndpointChanged reports
     * routes.
     */
    @Suppress("DEPRECATION")
    override fun onCallAudioStateChanged(state: CallAudioState?) {
        // Legacy path, only consulted where the endpoint API is absent (< Android 14).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        // A null state, or a route value outside the four mapped ones, ends the call here without
        // telling the coordinator.
        routeOfLegacy(state?.route ?: return)?.let {
            coordinator.onSystemRoute(details.callId, it)
        }
    }

    // MARK: coordinator → system mirroring

    /** Rebinds this connection to updated call details. */
    fun bind(d: CallDetails) {
        details = d
    }

    fun markActive() {
        // The state check skips a repeated setActive when the call is already active.
        if (state != STATE_ACTIVE) setActive()
    }

    fun markEnded(reason: EndReason?) {
        // Makes repeated calls harmless, because a second markEnded returns before setDisconnected
        // and destroy.
        if (state == STATE_DISCONNECTED) return
        // For example, ANSWERED_ELSEWHERE on API 28 maps to OTHER, and a null reason falls to
        // ERROR.
        val cause = when (reason) {
            EndReason.REJECTED -> DisconnectCause.REJECTED
            EndReason.MISSED -> DisconnectCause.MISSED
            EndReason.BUSY -> DisconnectCause.BUSY
            EndReason.ANSWERED_ELSEWHERE ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    DisconnectCause.ANSWERED_ELSEWHERE
                } else {
                    DisconnectCause.OTHER
                }
            EndReason.LOCAL_HANGUP -> DisconnectCause.LOCAL
            EndReason.REMOTE_HANGUP -> DisconnectCause.REMOTE
            else -> DisconnectCause.ERROR
        }
        setDisconnected(DisconnectCause(cause))
        destroy()
    }

    fun markHeld(held: Boolean) {
        // Unlike markActive, unholding calls setActive without checking the current state.
        if (held) setOnHold() else setActive()
    }

    // MARK: routing

    /**
     * Requests a destination; false when no matching endpoint or supported route is
     * available, or when the request fails.
     */
    fun requestRoute(route: AudioRouteType): Boolean {
        // An exception from either path is logged and returned as false instead of being thrown.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                requestEndpoint(route)
            } else {
                requestLegacy(route)
            }
        } catch (e: Exception) {
            Log.w(TAG, "telecom route $route failed: ${e.message}")
            false
        }
    }

    private fun requestEndpoint(route: AudioRouteType): Boolean {
        // Takes the first offered endpoint whose type maps to the requested route.
        val target = endpoints.filterIsInstance<CallEndpoint>()
            .firstOrNull { routeOfEndpoint(it.endpointType) == route }
            ?: return false
        requestCallEndpointChange(
            target,
            app.mainExecutor,
            object : OutcomeReceiver<Void, CallEndpointException> {
                override fun onResult(result: Void?) = Unit
                override fun onError(error: CallEndpointException) {
                    Log.w(TAG, "endpoint change rejected: ${error.code}")
                }
            },
        )
        // True only means the request was sent. The outcome arrives later on the main executor,
        // and a rejection is only logged, so the route may not change.
        return true
    }

    @Suppress("DEPRECATION")
    private fun requestLegacy(route: AudioRouteType): Boolean {
        val mask = when (route) {
            AudioRouteType.EARPIECE -> CallAudioState.ROUTE_EARPIECE
            AudioRouteType.SPEAKER -> CallAudioState.ROUTE_SPEAKER
            AudioRouteType.BLUETOOTH -> CallAudioState.ROUTE_BLUETOOTH
            AudioRouteType.WIRED -> CallAudioState.ROUTE_WIRED_HEADSET
        }
        val state = callAudioState ?: return false
        // For example, if the supported mask holds earpiece and speaker, a Bluetooth request ANDs
        // to zero and returns false.
        if ((state.supportedRouteMask and mask) == 0) return false
        setAudioRoute(mask)
        return true
    }

    private companion object {
        const val TAG = "GartatroCall"

        /**
         * Converts endpoint types into the app's route enum; both incoming route events and
         * requestEndpoint's matching use it.
         */
        fun routeOfEndpoint(type: Int): AudioRouteType? = when (type) {
            CallEndpoint.TYPE_EARPIECE -> AudioRouteType.EARPIECE
            CallEndpoint.TYPE_SPEAKER -> AudioRouteType.SPEAKER
            CallEndpoint.TYPE_BLUETOOTH -> AudioRouteType.BLUETOOTH
            CallEndpoint.TYPE_WIRED_HEADSET -> AudioRouteType.WIRED
            else -> null
        }

        @Suppress("DEPRECATION")
        fun routeOfLegacy(route: Int): AudioRouteType? = when (route) {
            CallAudioState.ROUTE_EARPIECE -> AudioRouteType.EARPIECE
            CallAudioState.ROUTE_SPEAKER -> AudioRouteType.SPEAKER
            CallAudioState.ROUTE_BLUETOOTH -> AudioRouteType.BLUETOOTH
            CallAudioState.ROUTE_WIRED_HEADSET -> AudioRouteType.WIRED
            else -> null
        }
    }
}
