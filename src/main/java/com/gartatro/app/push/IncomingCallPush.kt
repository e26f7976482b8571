package com.gartatro.app.push

import java.time.Instant

/**
 * Strongly-typed view of the backend `incoming_call` data payload.
 *
 * A call that is past its expiry (explicit `expires_at`, or `sent_at` plus
 * [TTL_MS]) is reported by [isExpired]; [isStale] additionally allows
 * [CLOCK_SKEW_MS] of tolerance.
 */
data class IncomingCallPush(
    val callId: String,
    /** E.164 caller, or null when absent. */
    val callerE164: String?,
    val callerName: String?,
    val summary: String?,
    val kind: String?,
    /** `sent_at` as epoch millis (accepts epoch s / epoch ms / ISO-8601). */
    val sentAtMillis: Long?,
    /** `expires_at` epoch millis — authoritative when present. */
    val expiresAtMillis: Long?,
    /** Registration budget in seconds (default 8; values outside 1…60 fall back to it). */
    val registerWithinSec: Int,
) {
    /**
     * True once the call is past its expiry (TTL fallback from `sent_at`).
     * A payload with neither timestamp is treated as live. Pure over [now].
     */
    fun isExpired(now: Long, skewMs: Long = 0L): Boolean {
        // expires_at wins over sent_at; with neither present there is nothing to compare, so the
        // call counts as live.
        val expiry = expiresAtMillis ?: (sentAtMillis?.plus(TTL_MS) ?: return false)
        // Strictly greater: at exactly the expiry instant the call is still live.
        return now > expiry + skewMs
    }

    /** Expired even after allowing [CLOCK_SKEW_MS] of clock drift. */
    fun isStale(now: Long): Boolean = isExpired(now, CLOCK_SKEW_MS)

    companion object {
        const val TYPE = "incoming_call"
        const val TTL_MS = 30_000L
        const val DEFAULT_REGISTER_WITHIN_S = 8
        const val CLOCK_SKEW_MS = 120_000L

        private fun clean(raw: String?): String? {
            val s = raw?.trim().orEmpty()
            return s.ifEmpty { null }
        }

        /** `sent_at`/`expires_at` → epoch millis. Accepts epoch s / ms / ISO-8601. */
        fun parseTime(raw: String?): Long? {
            val s = raw?.trim().orEmpty().ifEmpty { return null }
            val number = s.toLongOrNull()
            // Values below 1e11 are read as seconds and scaled to millis; 1e11 ms is only early
            // 1973, so real millisecond stamps are never mistaken. Example: 1700000000 becomes
            // 1700000000000.
            if (number != null) return if (number < 100_000_000_000L) number * 1000 else number
            return try {
                Instant.parse(s).toEpochMilli()
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Parse the FCM `data` map into a typed signal. Returns null for
         * anything that is not an `incoming_call` with a non-empty `call_id`.
         */
        fun parse(data: Map<String, String>): IncomingCallPush? {
            // The type must match exactly, with no trimming.
            if (data["type"] != TYPE) return null
            val callId = data["call_id"]?.trim().orEmpty()
            if (callId.isEmpty()) return null
            // Missing, non-numeric or out-of-range values such as 0 or 90 all fall back to 8
            // seconds.
            val within = data["register_within_s"]?.trim()?.toIntOrNull()
                ?.takeIf { it in 1..60 } ?: DEFAULT_REGISTER_WITHIN_S
            return IncomingCallPush(
                callId = callId,
                callerE164 = clean(data["caller_e164"]),
                callerName = clean(data["caller_display"]) ?: clean(data["caller_name"]),
                summary = clean(data["ai_summary"]),
                kind = clean(data["kind"]),
                sentAtMillis = parseTime(data["sent_at"]),
                expiresAtMillis = parseTime(data["expires_at"]),
                registerWithinSec = within,
            )
        }
    }
}
