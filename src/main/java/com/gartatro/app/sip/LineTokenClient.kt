/*
 * Exchanges a stored line token for fresh SIP credentials through one synchronous HTTP POST and
 * turns every result into a LineRefreshOutcome. refresh checks the URL with LineRefreshPolicy,
 * sends the token as JSON, hands any non-200 status to the policy's classify and passes a 200 body
 * to parse. Network errors and other exceptions become a five-minute retry.
 */
package com.gartatro.app.sip

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs the site's line-token exchange endpoint from native code (JSON body
 * `{line_token}`) so SIP credentials can be renewed.
 *
 * It is a plain synchronous HTTP client; call it off the main thread.
 */
object LineTokenClient {
    private const val TAG = "GartatroSip"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    fun refresh(line: LineRefresh, allowInsecure: Boolean): LineRefreshOutcome {
        // A refused URL returns Invalid before any connection is opened.
        if (!LineRefreshPolicy.INSTANCE.urlAllowed(line.url, allowInsecure)) {
            Log.w(TAG, "line refresh: insecure url refused")
            return LineRefreshOutcome.Invalid
        }
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(line.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                doOutput = true
                useCaches = false
                // Stored headers are applied before Content-Type and Accept, so a stored header
                // with either name is overwritten by the fixed value.
                for ((k, v) in line.headers) {
                    // A stored Authorization header is never forwarded.
                    if (!k.equals("Authorization", ignoreCase = true)) setRequestProperty(k, v)
                }
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            val body = JSONObject().put("line_token", line.token).toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // The status code and the raw Retry-After header go to classify, which alone decides
            // the outcome for every non-200 reply.
            val code = conn.responseCode
            if (code != 200) {
                Log.i(TAG, "line refresh: http $code")
                return LineRefreshPolicy.INSTANCE.classify(code, conn.getHeaderField("Retry-After"))
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A 200 body that parse rejects is treated like a network failure: retry after 5 *
            // 60,000 = 300,000 ms.
            parse(text) ?: LineRefreshOutcome.RetryLater(5 * 60_000L)
        } catch (e: IOException) {
            Log.i(TAG, "line refresh: network (${e.javaClass.simpleName})")
            LineRefreshOutcome.RetryLater(5 * 60_000L)
        } catch (e: Exception) {
            Log.w(TAG, "line refresh failed (${e.javaClass.simpleName})")
            LineRefreshOutcome.RetryLater(5 * 60_000L)
        } finally {
            // Runs on the early return for non-200 codes too, because finally also covers a return
            // inside try.
            conn?.disconnect()
        }
    }

    private fun parse(body: String): LineRefreshOutcome.Fresh? {
        return try {
            val o = JSONObject(body)
            // optString gives "" for a missing key, so a missing or unparseable expires_at rejects
            // the whole response.
            val expires = LineRefreshPolicy.INSTANCE.isoMillis(o.optString("expires_at")) ?: return null
            val username = o.optString("username")
            val password = o.optString("password")
            val domain = o.optString("domain")
            if (username.isEmpty() || password.isEmpty() || domain.isEmpty()) return null
            // Port defaults to 5061, and transport defaults to "tls" even when it is present but
            // empty. The text "null" counts as absent because optString renders JSON null as
            // "null".
            val creds = SipCredentials(
                username = username,
                password = password,
                domain = domain,
                port = o.optInt("port", 5061),
                transport = o.optString("transport", "tls").ifEmpty { "tls" },
                expiresAtMillis = expires,
                displayName = o.optString("display_name").takeIf { it.isNotEmpty() && it != "null" },
                srtp = o.optString("srtp").takeIf { it.isNotEmpty() && it != "null" },
                registerExpires = if (o.has("register_expires") && !o.isNull("register_expires")) o.getInt("register_expires") else null,
                keepaliveSeconds = if (o.has("keepalive_s") && !o.isNull("keepalive_s")) o.getInt("keepalive_s") else null,
                refreshAfterMillis = LineRefreshPolicy.INSTANCE.isoMillis(o.optString("refresh_after")),
            )
            LineRefreshOutcome.Fresh(
                credentials = creds,
                lineToken = o.optString("line_token").takeIf { it.isNotEmpty() && it != "null" },
                lineExpiresAtMillis = LineRefreshPolicy.INSTANCE.isoMillis(o.optString("line_token_expires_at")),
            )
        } catch (e: Exception) {
            // Any other malformed input, such as a non-JSON body or a non-integer
            // register_expires, also yields null.
            null
        }
    }
}
