package com.gartatro.app.sip

import org.json.JSONObject

/**
 * Everything [LineTokenClient] needs to renew SIP credentials natively: the token
 * endpoint, the line token to present, and any extra headers to send with it.
 */
data class LineRefresh(
    val url: String,
    val token: String,
    val expiresAtMillis: Long? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    fun toJson(): String = JSONObject().apply {
        put("url", url)
        put("token", token)
        // A null expiry leaves the key out, and fromJson reads an absent key back as null, so the
        // value round-trips.
        putOpt("expiresAt", expiresAtMillis)
        put("headers", JSONObject(headers))
    }.toString()

    // Never let a stray log line print the token.
    override fun toString(): String = "LineRefresh(***, $url)"

    /**
     * No expiry means never expired; reaching the expiry instant already counts as expired.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        expiresAtMillis != null && now >= expiresAtMillis

    companion object {
        fun fromJson(s: String): LineRefresh {
            val o = JSONObject(s)
            val h = o.optJSONObject("headers")
            val headers = buildMap<String, String> {
                // Non-string header values are kept in their string form.
                h?.keys()?.forEach { k -> put(k, h.optString(k)) }
            }
            return LineRefresh(
                url = o.getString("url"),
                token = o.getString("token"),
                expiresAtMillis = if (o.has("expiresAt")) o.getLong("expiresAt") else null,
                headers = headers,
            )
        }
    }
}
