/*
 * Plain JUnit with no runner: fixed inputs go into KeepAlivePolicy.decide and into the time checks
 * of SipCredentials and LineRefresh, and both types must come back equal after toJson then
 * fromJson.
 */
package com.gartatro.app.sip

import com.gartatro.app.service.KeepAlivePolicy
import com.gartatro.app.service.KeepAlivePolicy.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure rules (no android.*): the keep-alive decision, the stored JSON of the line, and expiry. */
class LineRulesTest {
    @Test
    fun keepAliveDecidesByCredentialsCallAccountAndRegistration() {
        // Gives the positional arguments names at each call site.
        fun decide(creds: Boolean, call: Boolean, live: Boolean, registered: Boolean, registeringMs: Long?) =
            KeepAlivePolicy.decide(creds, call, live, registered, registeringMs)
        // Without credentials nothing is done, even with a live registered account.
        assertEquals(Action.NONE, decide(false, false, true, true, null))
        // An active call suppresses every action, even with no account.
        assertEquals(Action.NONE, decide(true, true, false, false, null))
        // With no live account the answer is REGISTER, whatever registeringMs says.
        assertEquals(Action.REGISTER, decide(true, false, false, false, 60_000))
        assertEquals(Action.REBUILD, decide(true, false, true, false, KeepAlivePolicy.STUCK_MS))
        // A live but unregistered account is rebuilt once registration has been pending for
        // STUCK_MS, and only refreshed one millisecond before that.
        assertEquals(Action.REFRESH, decide(true, false, true, false, KeepAlivePolicy.STUCK_MS - 1))
        assertEquals(Action.REGISTER, decide(true, false, true, false, null))
        assertEquals(Action.REFRESH, decide(true, false, true, true, null))
    }

    @Test
    fun credentialsRoundTripThroughJsonAndExpire() {
        val full = SipCredentials("u", "p", "d", 5062, "tcp", 10_000_000, "Ali", "sdes", 300, 20, 9_000_000)
        val bare = SipCredentials(username = "u", password = "p", domain = "d", expiresAtMillis = 10_000_000)
        // Both the fully positional and the defaults-only instance must survive the JSON round
        // trip.
        for (c in listOf(full, bare)) assertEquals(c, SipCredentials.fromJson(c.toJson()))
        assertFalse(bare.isExpired(9_999_999))
        // Expiry is inclusive: 10_000_000 is already expired.
        assertTrue(bare.isExpired(10_000_000))
        assertFalse(bare.needsRefresh(6_399_999))
        // For bare the refresh point is 6_400_000, which is 3_600_000 ms before its 10_000_000
        // expiry.
        assertTrue(bare.needsRefresh(6_400_000))
        // full, whose last argument is 9_000_000, needs a refresh at that time.
        assertTrue(full.needsRefresh(9_000_000))
    }

    @Test
    fun lineRefreshRoundTripsThroughJsonAndExpires() {
        val line = LineRefresh("https://x/refresh", "t", 5_000, mapOf("X-Tenant" to "7"))
        val open = LineRefresh("https://x/refresh", "t")
        for (l in listOf(line, open)) assertEquals(l, LineRefresh.fromJson(l.toJson()))
        assertFalse(line.isExpired(4_999))
        assertTrue(line.isExpired(5_000))
        // Without an expiry time a line never expires, even at Long.MAX_VALUE.
        assertFalse(open.isExpired(Long.MAX_VALUE))
    }
}
