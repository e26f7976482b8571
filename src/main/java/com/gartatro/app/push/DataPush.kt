package com.gartatro.app.push

/**
 * Strongly-typed view of the backend data payload.
 *
 *  - Only the known fields below are read from the payload. There is no
 *    generic key access: anything outside this shape is never read.
 *  - Identifiers (`message_id`, `call_id`) are format-validated; one that
 *    fails validation is dropped (the deep link then falls back to the
 *    screen itself).
 *  - Keys are the snake_case wire fields of the data map.
 */
data class DataPush(
    /** message_created | call_missed | system (unknown ⇒ not parsed). */
    val type: String,
    val messageId: String? = null,
    val callId: String? = null,
    /** Generic system event selector. */
    val event: String? = null,
    /** Tenant id; optional. */
    val tenantId: String? = null,
    val title: String? = null,
    val body: String? = null,
) {
    companion object {
        const val TYPE_MESSAGE = "message_created"
        const val TYPE_MISSED = "call_missed"
        const val TYPE_SYSTEM = "system"

        /**
         * Stable notification ids: every message push uses the same slot,
         * so a fresh message replaces the previous banner instead of
         * stacking. System events are numbered from [SYSTEM_BASE].
         */
        const val MESSAGES_ID = 1301
        const val SYSTEM_BASE = 1400

        // Identifier shape: letters, digits, '_', '.', '-' only, at most 128 chars.
        private val SAFE_ID = Regex("^[A-Za-z0-9_.\\-]{1,128}$")

        /**
         * Blank or whitespace-only values become null so callers see one absent state.
         */
        private fun clean(raw: String?): String? {
            val s = raw?.trim().orEmpty()
            return s.ifEmpty { null }
        }

        /**
         * An id is only used in a deep link after matching SAFE_ID; anything else is treated as
         * absent.
         */
        private fun safeId(raw: String?): String? {
            val s = clean(raw) ?: return null
            return if (SAFE_ID.matches(s)) s else null
        }

        /**
         * Parse the FCM `data` map into a typed payload. Returns null for
         * an absent/unknown `type`.
         */
        fun parse(data: Map<String, String>): DataPush? {
            // Surrounding whitespace is tolerated in the type, unlike IncomingCallPush, which
            // compares the raw value.
            val type = data["type"]?.trim().orEmpty()
            // Only the three known types are accepted.
            if (type != TYPE_MESSAGE && type != TYPE_MISSED && type != TYPE_SYSTEM) {
                return null
            }
            return DataPush(
                type = type,
                messageId = safeId(data["message_id"]),
                callId = safeId(data["call_id"]),
                event = clean(data["event"]),
                tenantId = clean(data["tenant_id"]),
                title = clean(data["title"]),
                body = clean(data["body"]),
            )
        }

        /**
         * FNV-1a 32-bit hash — folds an arbitrary id into a notification-id
         * slot. Each UTF-16 char is XORed in and multiplied by the FNV
         * prime, modulo 2^32, and the result is reinterpreted as a signed Int.
         */
        fun fnv1a(s: String): Int {
            var hash = 0x811C9DC5L
            for (ch in s) {
                // Masking with 0xFFFFFFFF after each multiply keeps the Long within 32 bits, so it
                // never overflows and matches unsigned 32-bit FNV-1a.
                hash = (hash xor ch.code.toLong()) * 0x01000193L and 0xFFFFFFFFL
            }
            // toInt keeps the low 32 bits, so hashes at or above 2^31 come back negative; callers
            // mask before use.
            return hash.toInt()
        }
    }

    /** `gartatro://…` deep link to open on tap. */
    val deepLink: String
        get() = when (type) {
            // A dropped or invalid message id still opens the messages screen rather than
            // producing a link ending in a slash.
            TYPE_MESSAGE -> messageId?.let { "gartatro://messages/$it" } ?: "gartatro://messages"
            TYPE_MISSED -> callId?.let { "gartatro://calls/$it" } ?: "gartatro://calls"
            else -> "gartatro://notifications"
        }

    /**
     * Stable notification id for this payload. Messages share one slot,
     * missed calls key on the call id (from 20000 up), system events key
     * on the event so a repeat of the same event replaces it.
     */
    val notificationId: Int
        get() = when (type) {
            TYPE_MESSAGE -> MESSAGES_ID
            // The low 16 bits of the hash give ids 20000..85535, so a re-sent call id replaces its
            // own banner; distinct ids can collide and replace each other.
            TYPE_MISSED -> 20000 + (fnv1a(callId ?: "") and 0xFFFF)
            else -> SYSTEM_BASE + (fnv1a(event ?: "") and 0xFF)
        }

    /** Prints only the type, never the payload fields. */
    override fun toString(): String = "DataPush($type)"
}
