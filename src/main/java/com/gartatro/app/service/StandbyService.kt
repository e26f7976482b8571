package com.gartatro.app.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.gartatro.app.call.CallNotification
import com.gartatro.app.sip.SipManager

/**
 * Foreground service that keeps the line registered while standby is on, and carries the
 * call's notification while a call runs (even with standby off).
 *
 * While it runs: the standby notification (or the call's) as ID_STANDBY, a keep-alive every
 * [KEEPALIVE_INTERVAL_MS] through [SipManager.keepAlive], default-network changes to
 * [SipManager.onNetworkChanged], and the keep-alive results through [WatchdogPolicy] to the
 * line alert.
 */
class StandbyService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val watchdog = WatchdogPolicy()
    /**
     * Replaced by each watchdog step; read and written only on the main thread.
     */
    private var health = WatchdogPolicy.State()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /** The foreground notification now shown: the standby one or the call's. */
    private var shown: Notification? = null

    private val tick = object : Runnable {
        override fun run() {
            // Reschedules itself every interval whether or not the keep-alive succeeds; its result
            // is posted back to the main thread.
            SipManager.get(this@StandbyService).keepAlive { ok -> main.post { onKeepAlive(ok) } }
            main.postDelayed(this, KEEPALIVE_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        CallNotification.ensureChannels(this)
        // Set before registering, so showCall and onCallChanged reach this instance from the
        // start.
        running = this
        SipManager.get(this).register()
        // The first keep-alive comes one interval after create; the register call above covers the
        // start.
        main.postDelayed(tick, KEEPALIVE_INTERVAL_MS)
        watchNetwork()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start must reach startForeground, even one that then stops.
        if (!show(shown ?: standbyNotification()) || (!inCall && !isEnabled(this))) stopSelf()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        networkCallback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        // Clears the reference only if no newer instance has replaced it.
        if (running === this) running = null
        super.onDestroy()
    }

    /** Posts [n] as this service's foreground notification; false when the system refuses. */
    private fun show(n: Notification): Boolean = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the foreground service type is passed together with the notification.
            startForeground(CallNotification.ID_STANDBY, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(CallNotification.ID_STANDBY, n)
        }
        // Remembered, so a later start shows the same notification, such as the call's while a
        // call runs.
        shown = n
        true
    } catch (e: Exception) {
        Log.w(TAG, "startForeground failed: ${e.message}")
        false
    }

    private fun standbyNotification(): Notification =
        CallNotification.standby(this, if (inCall) "تماس در جریان است" else "آماده برای دریافت تماس")

    private fun onKeepAlive(ok: Boolean) {
        // Results that arrive after this instance was destroyed or replaced are dropped.
        if (running !== this) return
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        val (next, action) = watchdog.step(health, ok, SystemClock.elapsedRealtime())
        health = next
        when (action) {
            WatchdogPolicy.Action.ALERT -> CallNotification.showAlert(
                this, "خط در دسترس نیست", "چند دقیقه است که خط وصل نیست؛ تماس‌ها دریافت نمی‌شوند.",
            )
            WatchdogPolicy.Action.CLEAR -> CallNotification.cancelAlert(this)
            WatchdogPolicy.Action.NONE -> Unit
        }
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // The default network at start is not a change; the first onAvailable reports it.
        var current: Network? = cm.activeNetwork
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // The same network reported again is not a change and triggers no re-registration.
                if (network == current) return
                current = network
                Log.i(TAG, "default network changed")
                SipManager.get(this@StandbyService).onNetworkChanged()
            }
        }
        try {
            // Callbacks run on the main looper, the same thread as the keep-alive results.
            cm.registerDefaultNetworkCallback(cb, main)
            networkCallback = cb
        } catch (e: Exception) {
            Log.w(TAG, "network callback: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "GartatroStandby"
        private const val PREFS = "gartatro_standby"
        private const val KEY_ENABLED = "enabled"

        /** Plain keep-alive period. */
        const val KEEPALIVE_INTERVAL_MS: Long = 60_000

        /**
         * The live instance, or null; lets companion calls reach the service without binding to
         * it.
         */
        @Volatile private var running: StandbyService? = null

        /** A call holds the service: set by onCallChanged. */
        @Volatile private var inCall = false

        private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun isEnabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ENABLED, false)

        fun setEnabled(ctx: Context, enabled: Boolean) {
            prefs(ctx).edit().putBoolean(KEY_ENABLED, enabled).apply()
        }

        fun resetPrefs(ctx: Context) {
            prefs(ctx).edit().clear().apply()
        }

        /** Starts standby when it is enabled and credentials are stored; true when it started. */
        fun startIfEnabled(ctx: Context): Boolean {
            if (!isEnabled(ctx) || SipManager.get(ctx).credentials.load() == null) return false
            return start(ctx)
        }

        /** Stops the service; a running call keeps it until onCallChanged(ctx, false). */
        fun stop(ctx: Context) {
            // During a call the service stays up; onCallChanged(ctx, false) stops it later if
            // standby is off.
            if (!inCall) ctx.stopService(Intent(ctx, StandbyService::class.java))
        }

        /** A call started (true) or the last call ended (false). */
        fun onCallChanged(ctx: Context, inCall: Boolean) {
            // Set before the branches, so stop and standbyNotification read the new value.
            this.inCall = inCall
            val service = running
            when {
                // A service already running keeps its notification; the call's arrives through
                // showCall.
                inCall -> if (service == null) start(ctx)
                // When the last call ends with standby on, the service switches back to the
                // standby notification.
                isEnabled(ctx) -> service?.let { it.show(it.standbyNotification()) }
                else -> ctx.stopService(Intent(ctx, StandbyService::class.java))
            }
        }

        /** Puts the call's notification on the running service; false when none runs. */
        fun showCall(ctx: Context, notification: Notification): Boolean =
            running?.show(notification) ?: false

        private fun start(ctx: Context): Boolean = try {
            // The started service must then call startForeground; onStartCommand always does, even
            // when it then stops.
            ctx.startForegroundService(Intent(ctx, StandbyService::class.java))
            true
        } catch (e: Exception) {
            // e.g. ForegroundServiceStartNotAllowedException from the background on API 31+.
            Log.w(TAG, "start failed: ${e.message}")
            false
        }
    }
}
