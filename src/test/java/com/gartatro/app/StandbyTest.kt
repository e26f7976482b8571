/*
 * Drives StandbyService under Robolectric through the same channels Dart uses. It covers the
 * standby channel starting and stopping the service, its foreground notification, the keep-alive
 * period, default-network changes, the line-down alert, and how a call either starts the service
 * or borrows a running one. Each test launches MainActivity, stores credentials through the
 * telephony channel, and advances the main looper's clock to fire the service's posted keep-alive
 * ticks. FarEnd plays the registrar and the far side of calls.
 */
package com.gartatro.app

import android.Manifest
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.telecom.TelecomManager
import com.gartatro.app.call.CallNotification
import com.gartatro.app.service.StandbyService
import io.flutter.plugin.common.DartSide
import java.time.Instant
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class StandbyTest {
    private val standby = "com.gartatro.app/standby"
    private val telephony = "com.gartatro.app/telephony"
    private val app get() = shadowOf(TestApp.app)
    /**
     * The posted line alert, or null when none is showing.
     */
    private val alert get() = shadowOf(TestApp.app.getSystemService(NotificationManager::class.java)).getNotification(CallNotification.ID_ALERT)

    private fun setCredentials(dart: DartSide) {
        // An expiry one day ahead keeps the credentials valid for the whole test.
        dart.call(telephony, "setCredentials", mapOf("username" to "u1", "password" to "p", "domain" to "sip.test",
            "expiresAt" to Instant.now().plus(Duration.ofDays(1)).toString()))
        TestApp.settle()
    }

    private fun dartWithLine() = TestApp.dart(TestApp.launch().get()).also { setCredentials(it) }

    /**
     * create registers the line and posts the first tick; startCommand reaches startForeground, so
     * the notification can be checked.
     */
    private fun service() = Robolectric.buildService(StandbyService::class.java).create().startCommand(0, 1).get()
        .also { TestApp.settle() }

    private fun tick(seconds: Long) {
        // Idling the main looper runs every callback posted within the skipped time, the
        // keep-alive tick included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        TestApp.settle()
    }

    /**
     * Each call takes the next recorded intent off the queue, so every start or stop is asserted
     * only once.
     */
    private fun nextStarted() = app.nextStartedService?.component?.className
    private fun nextStopped() = app.nextStoppedService?.component?.className

    @Test
    fun standbyChannelStartsAndStopsTheService() {
        val dart = TestApp.dart(TestApp.launch().get())
        assertEquals(false, dart.call(standby, "isEnabled", null).value())
        dart.call(standby, "setEnabled", mapOf("enabled" to true))
        // Enabled without stored credentials: startIfEnabled declines and nothing is started.
        assertNull(nextStarted())
        setCredentials(dart)
        assertEquals(StandbyService::class.java.name, nextStarted())
        dart.call(standby, "setEnabled", mapOf("enabled" to false))
        assertEquals(StandbyService::class.java.name, nextStopped())
        dart.call(standby, "setEnabled", mapOf("enabled" to true))
        assertEquals(StandbyService::class.java.name, nextStarted())
        assertEquals(true, dart.call(standby, "isEnabled", null).value())
        dart.call(telephony, "clearCredentials", null)
        TestApp.settle()
        // clearCredentials stops the service and also resets the standby setting, as the next
        // assertion shows.
        assertEquals(StandbyService::class.java.name, nextStopped())
        assertEquals(false, dart.call(standby, "isEnabled", null).value())
    }

    @Test
    fun serviceShowsStandbyAndKeepsTheLine() {
        val dart = dartWithLine()
        dart.call(standby, "setEnabled", mapOf("enabled" to true))
        val service = service()
        assertEquals(CallNotification.ID_STANDBY, shadowOf(service).lastForegroundNotificationId)
        assertEquals(CallNotification.CH_STANDBY, shadowOf(service).lastForegroundNotification.channelId)
        assertTrue(FarEnd.registered())

        val registers = FarEnd.registerCount()
        // At 59 s the first tick, posted 60 s after create, has not fired yet; one more second
        // fires it.
        tick(StandbyService.KEEPALIVE_INTERVAL_MS / 1000 - 1)
        assertEquals(registers, FarEnd.registerCount())
        tick(1)
        assertEquals(registers + 1, FarEnd.registerCount())

        val cm = TestApp.app.getSystemService(ConnectivityManager::class.java)
        val callback = shadowOf(cm).networkCallbacks.single()
        // The network already active when the service started is not a change, so the register
        // count stays the same.
        callback.onAvailable(cm.activeNetwork!!)
        TestApp.settle()
        assertEquals(registers + 1, FarEnd.registerCount())
        // A different network triggers onNetworkChanged, which registers again.
        callback.onAvailable(ShadowNetwork.newInstance(42))
        TestApp.settle()
        assertTrue(FarEnd.registerCount() > registers + 1)
        assertTrue(FarEnd.registered())
    }

    @Test
    fun lineDownFiveMinutesPostsTheAlertUntilItIsBack() {
        dartWithLine().call(standby, "setEnabled", mapOf("enabled" to true))
        service()
        FarEnd.registrar(503, "Service Unavailable")
        // Five failed ticks are not yet enough for the alert; the sixth posts it.
        repeat(5) { tick(60) }
        assertNull(alert)
        tick(60)
        assertNotNull(alert)
        // Once the registrar accepts again, the next tick registers and the alert is cancelled.
        FarEnd.registrar(200, "OK")
        tick(60)
        assertTrue(FarEnd.registered())
        assertNull(alert)
    }

    @Test
    fun aCallRunsTheServiceThenStopsItOrGoesBackToStandby() {
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(TestApp.app.getSystemService(TelecomManager::class.java)).setIsOutgoingCallPermitted(true)
        val dart = dartWithLine()
        dart.call(telephony, "register", null)
        TestApp.settle()
        // Dials and lets the coordinator place the call after 2 s. The service is then taken from
        // the lambda, since the call itself may have started it. While the call is answered, its
        // foreground notification is on the ongoing channel.
        fun call(service: () -> StandbyService): StandbyService {
            dart.call(telephony, "makeCall", mapOf("number" to "100"))
            tick(2)
            val running = service()
            FarEnd.answer(FarEnd.lastCall())
            TestApp.settle()
            assertEquals(CallNotification.CH_ONGOING, shadowOf(running).lastForegroundNotification.channelId)
            FarEnd.hangup(FarEnd.lastCall())
            TestApp.settle()
            return running
        }
        // Standby is off, so the call starts the service and its end stops it; the test runs
        // onDestroy itself to complete the lifecycle.
        call { assertEquals(StandbyService::class.java.name, nextStarted()); service() }.onDestroy()
        assertEquals(StandbyService::class.java.name, nextStopped())

        dart.call(standby, "setEnabled", mapOf("enabled" to true))
        val standing = service()
        // With standby on, the running service carries the call, then shows the standby
        // notification again instead of stopping.
        call { standing }
        assertEquals(CallNotification.CH_STANDBY, shadowOf(standing).lastForegroundNotification.channelId)
        assertNull(nextStopped())
    }
}
