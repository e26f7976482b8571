/*
 * Keeps call audio on one output route chosen from the connected devices and reports each distinct
 * route and device-list pair through onChange. The public calls only post work to the main-thread
 * handler, and the companion functions change state there. A call runs startCall, then any number
 * of setRoute/adopt calls and device add/remove callbacks, then stopCall. startCall saves the
 * audio mode, switches to communication mode, takes focus, listens for devices and applies the
 * default route, and stopCall undoes these steps. When externallyManaged is set, mode, focus and
 * the system route are left alone, but current and the emitted events still follow the requested
 * routes.
 */
package com.gartatro.app.sip

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Owns the call audio route: earpiece and speaker, plus wired and Bluetooth
 * where present.
 *
 * Driven on the main thread by startCall/stopCall/setRoute/adopt. Before
 * API 31 the legacy speakerphone/SCO flags are used; API 31+ uses
 * setCommunicationDevice.
 */
class AudioRouter(
    context: Context,
    private val onChange: (SipEvent.AudioRoute) -> Unit,
) {
    /**
     * Taken from the application context; the passed context itself is not stored.
     */
    private val audioManager =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * All state changes are posted here, and the device callback is registered with this handler,
     * so routing state is changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Makes startCall and stopCall idempotent; device changes and adopt do nothing while it is
     * false.
     */
    @Volatile var inCall = false
        private set
    /**
     * Last route applied or reported by route(); reset to EARPIECE on stopCall.
     */
    @Volatile var current: AudioRouteType = AudioRouteType.EARPIECE
        private set

    /** When set, something else owns the audio mode and route — we never set
     * the mode/focus/route then. */
    @Volatile var externallyManaged = false

    /**
     * Mode read in startCall and written back in stopCall, except that a saved
     * MODE_IN_COMMUNICATION is written back as MODE_NORMAL.
     */
    private var savedMode = AudioManager.MODE_NORMAL
    private var focusRequest: AudioFocusRequest? = null
    /**
     * Route picked by setRoute or adopt; null means follow defaultRoute(). Cleared at the start
     * and end of each call.
     */
    private var userChoice: AudioRouteType? = null
    /**
     * Last snapshot passed to onChange, used to drop repeats; nulled on stopCall so the next
     * call's first apply always emits.
     */
    private var lastEmitted: SipEvent.AudioRoute? = null

    /**
     * Both additions and removals trigger the same recomputation; the device arrays are not
     * inspected.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = onDevicesChanged()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = onDevicesChanged()
    }

    // ---- snapshot ---------------------------------------------------------

    /** Routes offered by the current output devices; the speaker is always
     * listed. */
    fun available(): List<AudioRouteType> {
        // Order is earpiece, speaker, wired, Bluetooth; a phone with an earpiece and a Bluetooth
        // headset gives [EARPIECE, SPEAKER, BLUETOOTH].
        val result = mutableListOf<AudioRouteType>()
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        if (devices.any { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }) {
            result.add(AudioRouteType.EARPIECE)
        }
        result.add(AudioRouteType.SPEAKER)
        if (devices.any { it.type in WIRED_TYPES }) result.add(AudioRouteType.WIRED)
        if (devices.any { it.type in BT_TYPES }) result.add(AudioRouteType.BLUETOOTH)
        return result
    }

    /**
     * Reads state only; nothing is applied or emitted.
     */
    fun snapshot(): SipEvent.AudioRoute = SipEvent.AudioRoute(current, available())

    // ---- in-call lifecycle ------------------------------------------------

    /** Enter the voice context + apply the default route. `false` = couldn't
     * dispatch to main. Posted to main, never blocked on. */
    fun startCall(): Boolean = main.post { startCallOnMain(this) }

    /** Leave the voice context and stop listening for device changes. */
    fun stopCall(): Boolean = main.post { stopCallOnMain(this) }

    // ---- routing ----------------------------------------------------------

    fun setRoute(type: AudioRouteType?): Boolean = main.post { setRouteOnMain(this, type) }

    /** Switch to a picked route during a call if it is available. */
    fun adopt(route: AudioRouteType): Boolean = main.post { adoptOnMain(this, route) }

    /**
     * Turning the speaker off passes null, which clears the user choice so routing falls back to
     * preferred().
     */
    fun setSpeaker(speaker: Boolean): Boolean =
        setRoute(if (speaker) AudioRouteType.SPEAKER else null)

    // ---- main-thread implementation --------------------------------------

    private fun onDevicesChanged() {
        if (!inCall) return
        val available = available()
        // userChoice is kept even when it is missing: a user picks WIRED, the headset is unplugged
        // and the default route applies, then on replug WIRED is available again and is reapplied.
        val route = userChoice?.takeIf { available.contains(it) } ?: defaultRoute()
        apply(route)
    }

    /**
     * Priority is wired, then Bluetooth, then earpiece, then speaker. On a device with no
     * earpiece, defaultRoute() gives SPEAKER while forceEarpiece (preferred()) gives EARPIECE.
     */
    private fun defaultRoute(forceEarpiece: Boolean = false): AudioRouteType {
        val available = available()
        return when {
            available.contains(AudioRouteType.WIRED) -> AudioRouteType.WIRED
            available.contains(AudioRouteType.BLUETOOTH) -> AudioRouteType.BLUETOOTH
            available.contains(AudioRouteType.EARPIECE) || forceEarpiece -> AudioRouteType.EARPIECE
            else -> AudioRouteType.SPEAKER
        }
    }

    /** A connected wired/Bluetooth output wins over the earpiece; falls back
     * to the earpiece rather than the speaker. */
    fun preferred(): AudioRouteType = defaultRoute(forceEarpiece = true)

    private fun apply(target: AudioRouteType) {
        // When externally managed, the target is recorded as-is without touching the system route.
        current = if (externallyManaged) target else route(target, release = false)
        val snapshot = SipEvent.AudioRoute(current, available())
        // Data-class equality, so an event fires only when the route or the available list
        // changes.
        if (snapshot != lastEmitted) {
            lastEmitted = snapshot
            onChange(snapshot)
        }
    }

    /** Set or clear the communication route. A denied or failed change keeps
     * the current route rather than crashing. */
    private fun route(type: AudioRouteType, release: Boolean): AudioRouteType {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // A release clears the communication device and reports EARPIECE, whatever type
                // was passed.
                if (release) {
                    audioManager.clearCommunicationDevice()
                    return AudioRouteType.EARPIECE
                }
                val wanted = when (type) {
                    AudioRouteType.SPEAKER -> setOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                    AudioRouteType.WIRED -> WIRED_TYPES
                    AudioRouteType.BLUETOOTH -> BT_TYPES
                    AudioRouteType.EARPIECE -> setOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
                }
                // The first available communication device whose type is in the wanted set is
                // picked.
                val match = audioManager.availableCommunicationDevices
                    .firstOrNull { it.type in wanted }
                // If no device matches, setCommunicationDevice is never called and the failure
                // branch runs.
                val ok = match != null && audioManager.setCommunicationDevice(match)
                if (!ok) {
                    audioManager.clearCommunicationDevice()
                    // After a failed change the device is cleared, so the default earpiece route
                    // is reported, as after a release.
                    return AudioRouteType.EARPIECE
                }
                type
            } else {
                // Pre-API-31 path through the speakerphone and SCO flags; WIRED shares the
                // earpiece branch, with the speaker off and SCO stopped.
                when (type) {
                    AudioRouteType.SPEAKER -> {
                        stopSco()
                        @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = true
                    }
                    AudioRouteType.BLUETOOTH -> {
                        @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false
                        @Suppress("DEPRECATION") audioManager.startBluetoothSco()
                        audioManager.isBluetoothScoOn = true
                    }
                    AudioRouteType.EARPIECE, AudioRouteType.WIRED -> {
                        stopSco()
                        @Suppress("DEPRECATION") audioManager.isSpeakerphoneOn = false
                    }
                }
                type
            }
        } catch (e: SecurityException) {
            Log.w(TAG, "audio route $type denied: ${e.message}")
            current
        } catch (e: Exception) {
            Log.w(TAG, "audio route $type failed", e)
            current
        }
    }

    @Suppress("DEPRECATION")
    private fun stopSco() {
        // SCO is stopped only if it is on, so switching from speaker to earpiece leaves SCO alone.
        if (audioManager.isBluetoothScoOn) {
            audioManager.isBluetoothScoOn = false
            audioManager.stopBluetoothSco()
        }
    }

    /**
     * Transient voice-communication focus; the request is kept because it is needed again to
     * abandon focus.
     */
    private fun requestFocus() {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener { /* focus changes are ignored */ }
            .build()
        focusRequest = request
        audioManager.requestAudioFocus(request)
    }

    private fun abandonFocus() {
        // Does nothing if focus was never requested, for example in an externally managed call.
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        focusRequest = null
    }

    companion object {
        private const val TAG = "GartatroSip"
        private val WIRED_TYPES = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        /**
         * The BLE headset type is added only on API 31 and later.
         */
        private val BT_TYPES = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }

        @JvmStatic
        fun setRouteOnMain(router: AudioRouter, type: AudioRouteType?) {
            // Unlike adopt, the choice is stored and applied even if that route is not available;
            // null applies preferred().
            router.userChoice = type
            router.apply(type ?: router.preferred())
        }

        @JvmStatic
        fun startCallOnMain(router: AudioRouter) {
            if (router.inCall) return
            router.inCall = true
            // Each call starts with no user choice, so the first route comes from defaultRoute().
            router.userChoice = null
            if (!router.externallyManaged) {
                // Voice-call context first, then audio focus.
                @Suppress("DEPRECATION")
                router.savedMode = router.audioManager.mode
                // Communication mode is set before focus is requested.
                router.audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                router.requestFocus()
            }
            // Registered even when externally managed, so device changes still update current and
            // emit events.
            router.audioManager.registerAudioDeviceCallback(router.deviceCallback, router.main)
            // Uses defaultRoute(), not preferred(), so a device without an earpiece starts on the
            // speaker.
            router.apply(router.defaultRoute())
        }

        @JvmStatic
        fun stopCallOnMain(router: AudioRouter) {
            if (!router.inCall) return
            router.inCall = false
            router.userChoice = null
            // Unregistered first, so no device callback can reapply a route while teardown runs.
            router.audioManager.unregisterAudioDeviceCallback(router.deviceCallback)
            if (!router.externallyManaged) {
                // Release is ignored on the legacy path, which just routes to the earpiece there.
                router.route(AudioRouteType.EARPIECE, release = true)
                router.abandonFocus()
                @Suppress("DEPRECATION")
                val restore = router.savedMode
                router.audioManager.mode =
                    if (restore == AudioManager.MODE_IN_COMMUNICATION) AudioManager.MODE_NORMAL
                    else restore
            }
            // Set directly, since no event is emitted when the call ends.
            router.current = AudioRouteType.EARPIECE
            router.lastEmitted = null
        }

        @JvmStatic
        fun adoptOnMain(router: AudioRouter, route: AudioRouteType) {
            // Ignored outside a call or when the route is already current.
            if (!router.inCall || route == router.current) return
            // Unavailable routes are rejected here, unlike setRoute.
            if (!router.available().contains(route)) return
            router.userChoice = route
            router.apply(route)
        }

        /** Focus changes are ignored. */
        @JvmStatic
        fun onFocusChange(focusChange: Int) = Unit
    }
}
