/*
 * Table-driven tests of two policies with no Android state. WatchdogPolicy.step takes a state, a
 * health sample and a time, and returns the next state with an action; the test threads that state
 * through a series of samples. LineRefreshPolicy maps an HTTP status and Retry-After value to an
 * outcome and a delay, parses ISO-8601 instants with offsets, and gates refresh URLs by scheme and
 * a debug flag.
 */
package com.gartatro.app.service

import com.gartatro.app.service.WatchdogPolicy.Action
import com.gartatro.app.sip.LineRefreshOutcome
import com.gartatro.app.sip.LineRefreshPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinePoliciesTest {
    private val policy = LineRefreshPolicy.INSTANCE

    @Test
    fun watchdogAlertsOnceAfterTheThresholdAndClearsOnlyAfterAnAlert() {
        val watchdog = WatchdogPolicy()
        var state = WatchdogPolicy.State()
        // Failing since 1_000, it alerts exactly at 301_000 (300_000 ms later) but not at 300_999.
        // It alerts once, clears on recovery, and a fail/ok blip with no alert gives no CLEAR.
        // Failing again from 1_000_000, 1_299_999 is still 1 ms short of the threshold.
        val actions = listOf(false to 1_000L, false to 300_999L, false to 301_000L, false to 900_000L, true to 901_000L,
            true to 902_000L, false to 903_000L, true to 904_000L, false to 1_000_000L, false to 1_299_999L)
            .map { (ok, now) -> watchdog.step(state, ok, now).also { state = it.first }.second }
        assertEquals(listOf(Action.NONE, Action.NONE, Action.ALERT, Action.NONE, Action.CLEAR,
            Action.NONE, Action.NONE, Action.NONE, Action.NONE, Action.NONE), actions)
    }

    @Test
    fun refreshStatusesAndRetryDelays() {
        for (code in listOf(401, 403, 404)) assertEquals(LineRefreshOutcome.Invalid, policy.classify(code, "900"))
        assertEquals(LineRefreshOutcome.UpdateRequired, policy.classify(426, null))
        // 200 falls into the retry group too, and the header is trimmed, so " 900 " becomes
        // 900_000 ms.
        for (code in listOf(200, 429, 500, 503)) assertEquals(LineRefreshOutcome.RetryLater(900_000), policy.classify(code, " 900 "))

        val delays = mapOf(null to 300_000L, "" to 300_000L, "abc" to 300_000L, "1.5" to 300_000L, "-5" to 300_000L,
            "120" to 300_000L, "300" to 300_000L, "3600" to 3_600_000L, "7200" to 3_600_000L)
        for ((header, ms) in delays) assertEquals(header, ms, policy.retryDelay(header))
    }

    @Test
    fun isoTimesAndUrls() {
        assertEquals(1_767_225_600_000L, policy.isoMillis("2026-01-01T00:00:00Z"))
        // +03:30 is 12_600_000 ms ahead of UTC, so the same wall time is that much earlier.
        assertEquals(1_767_225_600_000L - 12_600_000L, policy.isoMillis("2026-01-01T00:00:00+03:30"))
        for (bad in listOf(null, "", " ", "null", "2026-01-01", "tomorrow")) assertNull(policy.isoMillis(bad))

        assertTrue(policy.urlAllowed("https://site.test/line", false))
        assertFalse(policy.urlAllowed("http://site.test/line", false))
        // Plain http passes only when the debug flag is true; ftp is refused even then.
        assertTrue(policy.urlAllowed("http://10.0.2.2/line", true))
        assertFalse(policy.urlAllowed("ftp://site.test/line", true))
    }
}
