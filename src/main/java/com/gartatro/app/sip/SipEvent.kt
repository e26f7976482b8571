package com.gartatro.app.sip

/**
 * An event from the native SIP layer published to Flutter. [toMap] produces the
 * wire shape of the event; field names are camelCase.
 */
sealed class SipEvent {
    /**
     * Current SIP registration state.
     * @property reason Optional context for the state, e.g. a failure reason.
     */
    data class Registration(val state: RegState, val reason: String? = null) : SipEvent() {
        /**
         * reason is kept as a null entry rather than dropped, so the key is always present in the
         * map.
         */
        override fun toMap(): Map<String, String?> = mapOf(
            "type" to "registration",
            "state" to state.wire,
            "reason" to reason,
        )
    }

    /** Current call lifecycle state. */
    data class CallState(
        val callId: String,
        val phase: CallPhase,
        val reason: EndReason? = null,
        val muted: Boolean? = null,
        val detail: String? = null,
    ) : SipEvent() {
        /**
         * reason, muted and detail appear as null entries when unset; reason is sent as its wire
         * string, not the enum.
         */
        override fun toMap(): Map<String, Any?> = mapOf(
            "type" to "callState",
            "callId" to callId,
            "phase" to phase.wire,
            "reason" to reason?.wire,
            "muted" to muted,
            "detail" to detail,
        )
    }

    /** A new incoming call. */
    data class Incoming(val call: CallDetails) : SipEvent() {
        /**
         * The call details are nested as their own map under "call" instead of being flattened
         * into the event.
         */
        override fun toMap(): Map<String, Any?> = mapOf("type" to "incoming", "call" to call.toMap())
    }

    /** The set of available + active audio routes changed. */
    data class AudioRoute(
        val route: AudioRouteType,
        val available: List<AudioRouteType>,
    ) : SipEvent() {
        /**
         * available keeps its list order and any duplicates, mapped one to one to wire strings.
         */
        override fun toMap(): Map<String, Any?> = mapOf(
            "type" to "audioRoute",
            "route" to route.wire,
            "available" to available.map { it.wire },
        )
    }

    /** Wire (channel) shape of this event. */
    abstract fun toMap(): Map<String, Any?>
}
