package com.gartatro.app.sip

import org.json.JSONException
import org.json.JSONObject

/**
 * SIP account credentials issued by the backend for one user.
 *
 * Serialized as a flat JSON object via [toJson] and read back with [fromJson].
 */
data class SipCredentials(
    val username: String,
    val password: String,
    val domain: String,
    val port: Int = 5061,
    val transport: String = "tls",
    /** Hard expiry of these credentials (epoch ms). */
    val expiresAtMillis: Long,
    /** Optional display name. */
    val displayName: String? = null,
    /** SRTP mode reported by the backend. */
    val srtp: String? = null,
    val registerExpires: Int? = null,
    val keepaliveSeconds: Int? = null,
    /**
     * Epoch ms at which creds should be proactively fetched. `null` when the
     * backend omits it, in which case [needsRefresh] falls back to
     * [expiresAtMillis] minus [REFRESH_MARGIN_MS].
     */
    val refreshAfterMillis: Long? = null,
) {
    /** True when the credential is at/past its expiry. */
    fun isExpired(nowMillis: Long = System.currentTimeMillis()): Boolean =
        nowMillis >= expiresAtMillis

    /**
     * True once [refreshAfterMillis] has been reached. Falls back to `expiresAt` minus
     * [REFRESH_MARGIN_MS] when `refreshAfter` is absent.
     */
    fun needsRefresh(nowMillis: Long = System.currentTimeMillis()): Boolean =
        nowMillis >= (refreshAfterMillis ?: (expiresAtMillis - REFRESH_MARGIN_MS))

    /** Flat JSON representation, readable by [fromJson]. */
    fun toJson(): String =
        JSONObject().apply {
            // Key names must stay in step with fromJson; expiresAtMillis and refreshAfterMillis
            // are stored under expiresAt and refreshAfter.
            put("username", username)
            put("password", password)
            put("domain", domain)
            put("port", port)
            put("transport", transport)
            put("expiresAt", expiresAtMillis)
            // An empty displayName or srtp is written as "" but read back as null, so an empty
            // string does not survive a round trip.
            putOpt("displayName", displayName)
            putOpt("srtp", srtp)
            putOpt("registerExpires", registerExpires)
            putOpt("keepaliveSeconds", keepaliveSeconds)
            // putOpt skips null values, so absent optional fields are left out of the JSON and
            // fromJson reads them back as null.
            putOpt("refreshAfter", refreshAfterMillis)
        }.toString()

    // Never emit the password or the username in logs/tracebacks.
    override fun toString(): String = "SipCredentials(***@$domain:$port, $transport)"

    /**
     * With no refreshAfter, needsRefresh turns true one hour before expiry, e.g. expiresAt
     * 10_000_000 gives a threshold of 6_400_000.
     */
    companion object {
        /** Refresh margin used when the backend gives no `refreshAfter`. */
        const val REFRESH_MARGIN_MS: Long = 60L * 60L * 1000L

        /**
         * A missing port or transport falls back to 5061 and "tls", matching the constructor
         * defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(json: String): SipCredentials {
            // Throws JSONException on malformed text or when username, password, domain or
            // expiresAt is missing, because getString and getLong are strict.
            val o = JSONObject(json)
            return SipCredentials(
                username = o.getString("username"),
                password = o.getString("password"),
                domain = o.getString("domain"),
                port = o.optInt("port", 5061),
                transport = o.optString("transport", "tls"),
                expiresAtMillis = o.getLong("expiresAt"),
                displayName = o.optString("displayName").takeIf { it.isNotEmpty() },
                srtp = o.optString("srtp").takeIf { it.isNotEmpty() },
                registerExpires = if (o.has("registerExpires")) o.getInt("registerExpires") else null,
                keepaliveSeconds = if (o.has("keepaliveSeconds")) o.getInt("keepaliveSeconds") else null,
                refreshAfterMillis = if (o.has("refreshAfter")) o.getLong("refreshAfter") else null,
            )
        }
    }
}
