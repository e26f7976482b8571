/*
 * Tests the background refresh of the SIP line against a local HTTP server. The /line handler
 * records each request and replies with whatever status, body and Retry-After the test has set in
 * the volatile fields, which the server thread reads. setLine hands credentials, a refresh time,
 * the refresh URL and extra headers to the telephony channel. wait advances the main looper, then
 * blocks on CredentialWatch's worker executor so an in-flight refresh and its handling are done.
 * Outcomes are read back from the credential store, the stored line token, the SIP far end and the
 * alert notification.
 */
package com.gartatro.app.service

import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.os.SystemClock
import com.gartatro.app.TestApp
import com.gartatro.app.call.CallNotification
import com.gartatro.app.sip.SipManager
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.DartSide
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CredentialWatchTest {
    private class Request(val headers: Map<String, List<String>>, val body: String)

    /**
     * Appended on the server's thread and read on the test thread, hence a copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<Request>()
    @Volatile private var status = 200
    @Volatile private var reply = ""
    @Volatile private var retryAfter: String? = null
    /**
     * Port 0 lets the system pick a free port; url below reads the chosen one.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/line") { ex ->
            requests.add(Request(ex.requestHeaders, ex.requestBody.readBytes().decodeToString()))
            retryAfter?.let { ex.responseHeaders.add("Retry-After", it) }
            val bytes = reply.toByteArray()
            // For HttpExchange a length of -1 means no body at all, which is used when reply is
            // empty.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/line"
    /**
     * Getters, so each read looks up the current store and the current alert notification.
     */
    private val store get() = SipManager.get(TestApp.app).credentials
    private val alert get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).getNotification(CallNotification.ID_ALERT)

    @After
    fun stop() = server.stop(0)

    private fun dart(debuggable: Boolean = true): DartSide {
        val dart = TestApp.dart(TestApp.launch().get())
        // The flag is set after launch; the plain-http refresh URL used here is only accepted
        // while it is set.
        if (debuggable) TestApp.app.applicationInfo.flags = TestApp.app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return dart
    }

    /**
     * With the default refreshIn of zero the refresh is due at once; the Authorization header
     * passed in is expected not to be forwarded.
     */
    private fun setLine(dart: DartSide, refreshIn: Duration = Duration.ZERO) {
        dart.call("com.gartatro.app/telephony", "setCredentials", mapOf("username" to "u1", "password" to "p",
            "domain" to "sip.test", "expiresAt" to Instant.now().plus(Duration.ofDays(1)).toString(),
            "refreshAfter" to Instant.now().plus(refreshIn).toString(), "lineToken" to "lt1", "lineRefreshUrl" to url,
            "lineHeaders" to mapOf("X-Site" to "s1", "Authorization" to "Bearer secret"),
            "lineTokenExpiresAt" to "2030-01-01T00:00:00Z"))
        TestApp.settle()
        // Runs what is due now and lets an immediate refresh finish before the caller asserts.
        wait(Duration.ZERO)
    }

    /** Runs the main looper for [d], then waits for the refresh in flight and its handling. */
    private fun wait(d: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(d)
        // The executor is a private static field, read by reflection with get(null).
        val worker = CredentialWatch::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(null) as ExecutorService).submit {}.get()
        TestApp.settle()
    }

    @Test
    fun refreshIsDueWhenCredentialsNeedItAndSavesTheFreshLine() {
        val dart = dart()
        val expires = Instant.now().plus(Duration.ofDays(2)).toString()
        reply = JSONObject(mapOf("username" to "u2", "password" to "p2", "domain" to "sip.test", "expires_at" to expires,
            "line_token" to "lt2", "line_token_expires_at" to "2031-01-01T00:00:00Z")).toString()
        setLine(dart, Duration.ofMinutes(10))
        // One second short of the ten-minute refresh time, so nothing is sent yet; the next two
        // seconds cross it.
        wait(Duration.ofMinutes(10).minusSeconds(1))
        assertEquals(0, requests.size)
        wait(Duration.ofSeconds(2))

        val sent = requests.single()
        assertEquals("lt1", JSONObject(sent.body).getString("line_token"))
        assertEquals(listOf("s1"), sent.headers["X-Site"])
        // X-Site is forwarded, but Authorization from lineHeaders is not.
        assertNull(sent.headers["Authorization"])
        assertEquals("u2", store.load()!!.username)
        assertEquals(Instant.parse(expires).toEpochMilli(), store.load()!!.expiresAtMillis)
        assertEquals("lt2", store.loadLine()!!.token)
        assertEquals(Instant.parse("2031-01-01T00:00:00Z").toEpochMilli(), store.loadLine()!!.expiresAtMillis)
        // The fresh credentials trigger a new registration as u2 at sip.test.
        assertEquals("u2@sip.test", FarEnd.lastRegister())
        assertEquals(true, FarEnd.registered())

        dart.call("com.gartatro.app/telephony", "clearCredentials", null)
        TestApp.settle()
        // the next refresh is cancelled: nothing is left on the main looper
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun refreshOutcomes() {
        val dart = dart()
        /** When the refresh runs again, from now. */
        fun retryIn() = Duration.ofMillis(shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis())
        // 401 must raise the alert and delete the stored line token.
        status = 401
        setLine(dart)
        assertNotNull(alert)
        assertNull(store.loadLine())

        TestApp.app.getSystemService(NotificationManager::class.java).cancelAll()
        // 426 also alerts but keeps the line token.
        status = 426
        setLine(dart)
        assertNotNull(alert)
        assertEquals("lt1", store.loadLine()!!.token)

        TestApp.app.getSystemService(NotificationManager::class.java).cancelAll()
        status = 503
        retryAfter = "600"
        // 503 with Retry-After 600 schedules the next try 600 s, or ten minutes, out.
        setLine(dart)
        assertEquals(Duration.ofMinutes(10), retryIn())
        status = 200
        reply = "{}"
        setLine(dart)
        // A 200 whose body lacks the line fields is retried after five minutes, although
        // Retry-After 600 is still being sent.
        assertEquals(Duration.ofMinutes(5), retryIn())
        // With the server gone the request fails to connect, which is also retried after five
        // minutes.
        server.stop(0)
        setLine(dart)
        assertEquals(Duration.ofMinutes(5), retryIn())
        assertNull(alert)
        // Four requests reached the server (401, 426, 503 and the empty 200); the stopped server
        // got none.
        assertEquals(4, requests.size)
        assertEquals("lt1", store.loadLine()!!.token)
    }

    @Test
    fun plainHttpIsRefusedOutsideDebuggableBuilds() {
        // Without the debuggable flag the http URL is refused before any request: the alert shows
        // and the line token is removed.
        setLine(dart(debuggable = false))
        assertEquals(0, requests.size)
        assertNotNull(alert)
        assertNull(store.loadLine())
    }
}
