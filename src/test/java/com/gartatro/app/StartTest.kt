/*
 * Checks what MainActivity sets up at launch: the exact set of platform channels, and the app_info
 * channel's deviceInfo and signatureSha256 replies as Dart receives them.
 */
package com.gartatro.app

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val appInfo = "com.gartatro.app/app_info"

    @Test
    fun launcherStartsMainActivityWithEveryChannel() {
        val activity = TestApp.launch().get()
        // The set must match exactly, so a channel added or missing fails the test.
        assertEquals(
            setOf(appInfo, "com.gartatro.app/push", "com.gartatro.app/standby",
                "com.gartatro.app/telephony", "com.gartatro.app/telephony/events"),
            TestApp.dart(activity).channels(),
        )
    }

    @Test
    fun deviceInfoAnswersAsDartCallsIt() {
        ShadowBuild.setManufacturer("Maker")
        ShadowBuild.setModel("M1")
        ShadowBuild.setVersionRelease("15")
        val reply = TestApp.dart(TestApp.launch().get()).call(appInfo, "deviceInfo", null)
        // Only manufacturer, model and release are shadowed; sdk is the API level the test runs
        // under.
        assertEquals(mapOf("manufacturer" to "Maker", "model" to "M1", "release" to "15", "sdk" to 35), reply.value())
    }

    @Test
    fun signatureSha256IsTheFirstSignersDigestOrNull() {
        val dart = TestApp.dart(TestApp.launch().get())
        // With no signing info on the package, the reply is null.
        assertNull(dart.call(appInfo, "signatureSha256", null).value())

        val cert = byteArrayOf(1, 2, 3, 0x0a, -1)
        val info = shadowOf(TestApp.app.packageManager).getInternalMutablePackageInfo(TestApp.app.packageName)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert), Signature(byteArrayOf(9)))) }
        // Lowercase hex of the first signer's SHA-256; the second signer must not change it.
        val expected = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02x".format(it) }
        assertEquals(expected, dart.call(appInfo, "signatureSha256", null).value())
    }
}
