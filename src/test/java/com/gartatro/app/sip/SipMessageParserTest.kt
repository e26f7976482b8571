/*
 * Feeds raw SIP text and dial strings to pure functions and compares the results. Covered: header
 * folding and lookup, caller display names, lenient Base64 with a length cap, the refusal reason
 * header, and target normalisation that rejects letters.
 */
package com.gartatro.app.sip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SipMessageParser (android.util.Base64, so under Robolectric) and SipManager.normalizeTarget. */
@RunWith(RobolectricTestRunner::class)
class SipMessageParserTest {
    private val p = SipMessageParser.INSTANCE

    @Test
    fun headersFoldContinuationsKeepTheFirstRepeatAndStopAtTheBody() {
        // Continuations start with a space or tab under either CRLF or LF. A repeat differs only
        // in case, a colon-less line sits before "  four", and everything after the blank line is
        // body.
        val msg = "INVITE sip:a@b SIP/2.0\r\nX-Gartatro-Kind: one\r\n two\n\tthree\r\nx-gartatro-kind: again\r\n" +
            "no colon here\r\n  four\r\nVia: v\r\n\r\nBody: no\r\n"
        val h = p.headers(msg)
        assertEquals("one two three four", h["x-gartatro-kind"])
        // Keys are lower-cased; the request line, the colon-less line and the body line yield no
        // header.
        assertEquals(setOf("x-gartatro-kind", "via"), h.keys)
    }

    @Test
    fun displayNameIsTheQuotedOrLeadingTextUnlessItIsTheUser() {
        assertEquals("Sara K", p.displayNameOf(" \"Sara K\" <sip:100@x>"))
        assertEquals("Sara", p.displayNameOf("Sara <sip:100@x>"))
        // A name equal to the user part 100, an empty name, a SIP URI as the name or no name at
        // all gives null.
        assertNull(p.displayNameOf("\"100\" <sip:100@x>"))
        assertNull(p.displayNameOf("\"\" <sip:100@x>"))
        assertNull(p.displayNameOf("sip:100@x <sip:100@x>"))
        assertNull(p.displayNameOf("<sip:100@x>"))
    }

    @Test
    fun base64IsReadInEveryVariantAndBadInputGivesNull() {
        // Padded, unpadded, URL-safe and space-wrapped forms all decode to the same text.
        for (v in listOf("w78+w7/Dvw==", "w78+w7/Dvw", "w78-w7_Dvw", " w78-w7_Dvw== ")) assertEquals("ÿ>ÿÿ", p.decodeB64(v, 64))
        assertNull(p.decodeB64("//79", 64))   // not UTF-8
        assertNull(p.decodeB64("@@@", 64))
        assertNull(p.decodeB64("IAkg", 64))   // blank once cleaned
        // With a limit of 4 the decoded text is cut and ends in an ellipsis.
        assertEquals("abc…", p.decodeB64("YWJjIGRlZg", 4))

        val bad = p.incoming("c1", "\"Bob\" <sip:%2B98912@x>", "INVITE x SIP/2.0\r\nX-Gartatro-Caller-Name: @@@\r\n\r\n")
        // An unreadable caller-name header falls back to the From display name, and %2B in the
        // user part decodes to +.
        assertEquals(listOf("+98912", "Bob"), listOf(bad.remoteNumber, bad.callerName))
    }

    @Test
    fun refusalReasonIsAShortLowerCaseCode() {
        fun reason(header: String?) = p.refusalReason("SIP/2.0 603 Decline\r\n" + (header?.let { "X-Gartatro-Reason: $it\r\n" } ?: "") + "\r\n")
        assertEquals("agent_away_2", reason("  Agent_Away_2 "))
        assertNull(reason("agent-away"))
        // Trimmed and lower-cased; a hyphen or more than 40 characters makes it invalid.
        assertNull(reason("a".repeat(41)))
        assertNull(reason(null))
        assertNull(p.refusalReason(null))
    }

    @Test
    fun dialStringsAreNormalisedAndSipUrisKept() {
        // A SIP URI is only trimmed, parameters kept.
        assertEquals("sip:bob@x;transport=tls", SipManager.normalizeTarget(" sip:bob@x;transport=tls "))
        assertEquals("+98912*#", SipManager.normalizeTarget("+98 (912) *#"))
        // Arabic-Indic and Persian digits become ASCII digits.
        assertEquals("0123", SipManager.normalizeTarget("٠١۲۳"))
        val e = runCatching { SipManager.normalizeTarget("abc") }.exceptionOrNull() as SipException
        // Letters in a dial string throw SipException with code invalid_argument.
        assertEquals("invalid_argument", e.code)
    }
}
