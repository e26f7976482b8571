/*
 * Unit-tests the push payload parsers on plain maps. DataPush.parse is checked for message,
 * missed-call and system pushes, along with its deep links, notification ids and fnv1a hash.
 * IncomingCallPush.parse is checked with its time parsing and its expiry and staleness checks. No
 * Android runtime is involved, so the class uses JUnit's default runner.
 */
package com.gartatro.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PushRulesTest {
    private fun data(vararg fields: Pair<String, String>) = DataPush.parse(mapOf(*fields))
    private fun call(vararg fields: Pair<String, String>) =
        IncomingCallPush.parse(mapOf("type" to "incoming_call", "call_id" to "c1", *fields))!!

    @Test
    fun dataPushParseKeepsKnownTypesValidIdsAndNoBlanks() {
        // Types are trimmed, and incoming_call is left to IncomingCallPush. Ids keep letters,
        // digits, '-', '.' and '_' up to 128 characters, so 129 characters or a slash drops the id
        // but not the push.
        assertEquals("message_created", data("type" to " message_created ")!!.type)
        assertNull(data("type" to "incoming_call"))
        assertNull(data("title" to "t"))
        assertEquals("m-1.x_Y", data("type" to "message_created", "message_id" to " m-1.x_Y ")!!.messageId)
        assertEquals("a".repeat(128), data("type" to "call_missed", "call_id" to "a".repeat(128))!!.callId)
        assertNull(data("type" to "call_missed", "call_id" to "a".repeat(129))!!.callId)
        assertNull(data("type" to "message_created", "message_id" to "../x")!!.messageId)
        // Blank fields become null and the others are trimmed.
        val system = data("type" to "system", "event" to " ", "title" to "", "body" to " hi ", "tenant_id" to "t1")!!
        assertEquals(DataPush("system", event = null, tenantId = "t1", title = null, body = "hi"), system)
    }

    @Test
    fun deepLinkAndNotificationIdFollowTheType() {
        assertEquals("gartatro://messages/m1", data("type" to "message_created", "message_id" to "m1")!!.deepLink)
        // An id rejected at parse time falls back to the list link, and system pushes ignore
        // message_id.
        assertEquals("gartatro://messages", data("type" to "message_created", "message_id" to "m/1")!!.deepLink)
        assertEquals("gartatro://calls/c1", data("type" to "call_missed", "call_id" to "c1")!!.deepLink)
        assertEquals("gartatro://calls", data("type" to "call_missed")!!.deepLink)
        assertEquals("gartatro://notifications", data("type" to "system", "message_id" to "m1")!!.deepLink)

        assertEquals(1301, data("type" to "message_created", "message_id" to "m1")!!.notificationId)
        // The expected id is 20000 plus the low 16 bits of fnv1a("foobar"), where 0xbf9cf968 gives
        // 0xf968. The system id below is 1400 plus the low byte of fnv1a("a"), where 0xe40c292c
        // gives 0x2c.
        assertEquals(20000 + 0xf968, data("type" to "call_missed", "call_id" to "foobar")!!.notificationId)
        assertEquals(1400 + 0x2c, data("type" to "system", "event" to "a")!!.notificationId)
    }

    @Test
    fun fnv1aMatchesKnown32BitValues() {
        assertEquals(0x811c9dc5L.toInt(), DataPush.fnv1a(""))
        assertEquals(0xe40c292cL.toInt(), DataPush.fnv1a("a"))
        assertEquals(0xbf9cf968L.toInt(), DataPush.fnv1a("foobar"))
    }

    @Test
    fun incomingCallParseNeedsTheTypeAndACallId() {
        // Unlike DataPush, the type is not trimmed here, while call_id is trimmed and must not be
        // blank.
        assertNull(IncomingCallPush.parse(mapOf("type" to " incoming_call", "call_id" to "c1")))
        assertNull(IncomingCallPush.parse(mapOf("type" to "incoming_call", "call_id" to " ")))
        assertEquals("c1", IncomingCallPush.parse(mapOf("type" to "incoming_call", "call_id" to " c1 "))!!.callId)

        // Only 1 to 60 seconds after trimming is kept; 0, 61, a non-number or a missing field
        // falls back to 8.
        for ((raw, within) in listOf("1" to 1, "60" to 60, " 30 " to 30, "0" to 8, "61" to 8, "x" to 8)) {
            assertEquals(raw, within, call("register_within_s" to raw).registerWithinSec)
        }
        assertEquals(8, call().registerWithinSec)

        // A trimmed caller_display wins over caller_name. A blank display falls back to
        // caller_name, and a blank E.164 number becomes null.
        val full = call("caller_e164" to "+4930123", "caller_display" to " Anna ", "caller_name" to "A.",
            "ai_summary" to " about rent ", "kind" to "pstn")
        assertEquals(listOf("+4930123", "Anna", "about rent", "pstn"),
            listOf(full.callerE164, full.callerName, full.summary, full.kind))
        val bare = call("caller_e164" to " ", "caller_display" to "", "caller_name" to "A.")
        assertNull(bare.callerE164)
        assertEquals("A.", bare.callerName)
    }

    @Test
    fun parseTimeTakesSecondsMillisOrIso() {
        // Integers below 100_000_000_000 are read as seconds and multiplied by 1000, and larger
        // ones as milliseconds. ISO-8601 needs a full instant, so a bare date fails.
        assertEquals(1_700_000_000_000L, IncomingCallPush.parseTime(" 1700000000 "))
        assertEquals(99_999_999_999_000L, IncomingCallPush.parseTime("99999999999"))
        assertEquals(100_000_000_000L, IncomingCallPush.parseTime("100000000000"))
        assertEquals(1_700_000_000_123L, IncomingCallPush.parseTime("1700000000123"))
        assertEquals(1_700_000_000_500L, IncomingCallPush.parseTime("2023-11-14T22:13:20.500Z"))
        for (bad in listOf(null, "", "  ", "yesterday", "2023-11-14")) assertNull(bad, IncomingCallPush.parseTime(bad))
    }

    @Test
    fun expiryComesFromExpiresAtElseSentAtPlusTtl() {
        // An expires_at of 1000 s is 1_000_000 ms and takes precedence over sent_at, and expiry
        // begins strictly after that instant.
        val both = call("expires_at" to "1000", "sent_at" to "1000000")
        assertFalse(both.isExpired(1_000_000))
        assertTrue(both.isExpired(1_000_001))

        // Without expires_at, a call expires 30_000 ms after sent_at and turns stale after 150_000
        // ms. With no sent_at it is never stale.
        val sent = call("sent_at" to "0")
        assertFalse(sent.isExpired(30_000))
        assertTrue(sent.isExpired(30_001))
        assertFalse(sent.isStale(150_000))
        assertTrue(sent.isStale(150_001))

        assertFalse(call().isStale(Long.MAX_VALUE))
    }
}
