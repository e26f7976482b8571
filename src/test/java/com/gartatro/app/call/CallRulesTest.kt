/*
 * Checks call rules that need no live call: which intents CallNotification trusts as coming from
 * the call, how CallTexts shows numbers and call kinds, and how each EndReason becomes a Telecom
 * DisconnectCause on a GartatroConnection.
 */
package com.gartatro.app.call

import android.content.Intent
import android.telecom.DisconnectCause
import com.gartatro.app.MainActivity
import com.gartatro.app.TestApp
import com.gartatro.app.sip.CallDetails
import com.gartatro.app.sip.CallDirection
import com.gartatro.app.sip.EndReason
import com.gartatro.app.telecom.GartatroConnection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallRulesTest {
    @Test
    fun onlyIntentsMarkedWithThisProcessTokenAreFromTheCall() {
        val intent = { Intent(TestApp.app, MainActivity::class.java) }
        val forged = intent().putExtra(CallNotification.EXTRA_FROM_CALL, true)
        // Setting the flag extra is not enough; only markFromCall with its process token passes. A
        // marked-false intent, a copy carrying a guessed token, and null are all refused.
        assertEquals(
            listOf(true, false, false, false, false),
            listOf(
                CallNotification.markFromCall(intent()),
                CallNotification.markFromCall(intent(), false),
                forged,
                Intent(forged).putExtra(CallNotification.EXTRA_FROM_CALL_TOKEN, "guess"),
                null,
            ).map { CallNotification.isTrustedFromCall(it) },
        )
    }

    @Test
    fun numbersReadInPersianDigitsAndMobilesGroup() {
        val texts = CallTexts.INSTANCE
        // Input is trimmed, and the +98 and 0098 prefixes become a leading 0. An 11-digit 09
        // mobile is grouped 4-3-4, while a starred number, the short 1001 and 02188887777 stay
        // ungrouped, all in Persian digits.
        assertEquals(
            listOf("۰۹۱۲ ۱۲۳ ۴۵۶۷", "۰۹۱۲ ۱۲۳ ۴۵۶۷", "۰۹۱۲ ۱۲۳ ۴۵۶۷", "۰۹۱۲۱۲۳۴۵۶*", "۱۰۰۱", "۰۲۱۸۸۸۸۷۷۷۷"),
            listOf(" 09121234567 ", "+989121234567", "00989121234567", "0912123456*", "1001", "02188887777")
                .map(texts::displayNumber),
        )
        assertEquals("sip:۱۰۰۱@a", texts.faDigits("sip:1001@a"))
        // A null kind gets the same label as forwarded.
        assertEquals(
            listOf("تماس آزمایشی", "تماس مستقیم", "تماس منتقل\u200cشده از منشی", "تماس منتقل\u200cشده از منشی"),
            listOf("test", "direct", "forwarded", null).map(texts::kindLabel),
        )
    }

    @Test
    fun endReasonsBecomeTelecomsDisconnectCauses() {
        // Each connection is ended twice, so the expected eight causes only hold if the later
        // FAILED leaves the first reason in place.
        val causes = EndReason.values().map { reason ->
            GartatroConnection(TestApp.app, CallDetails("c", "1001", CallDirection.INCOMING))
                .apply { markEnded(reason); markEnded(EndReason.FAILED) }.disconnectCause.code
        }
        assertEquals(
            listOf(DisconnectCause.LOCAL, DisconnectCause.REMOTE, DisconnectCause.REJECTED, DisconnectCause.MISSED,
                DisconnectCause.BUSY, DisconnectCause.ERROR, DisconnectCause.ERROR, DisconnectCause.ANSWERED_ELSEWHERE),
            causes,
        )
    }
}
