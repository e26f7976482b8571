package com.gartatro.app.service

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.gartatro.app.call.CallNotification
import com.gartatro.app.sip.LineRefresh
import com.gartatro.app.sip.LineRefreshOutcome
import com.gartatro.app.sip.LineTokenClient
import com.gartatro.app.sip.SipCredentials
import com.gartatro.app.sip.SipManager
import java.util.concurrent.Executors

/**
 * Proactive credential refresh: scheduled on the main looper for the time
 * [SipCredentials.needsRefresh] turns true, then run through [LineTokenClient] off the main
 * thread with the stored line.
 */
object CredentialWatch {
    private const val TAG = "GartatroSip"

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker runs refreshes one at a time; as a daemon thread it never keeps the process
     * from exiting.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "gartatro-line").apply { isDaemon = true }
    }
    @Volatile private var app: Context? = null
    /**
     * Reads app when it runs; schedule sets it before posting, so a scheduled run always finds it.
     */
    private val due = Runnable { app?.let { refresh(it) } }

    /** (Re)schedules the refresh for the stored credentials; cancels it without credentials or a line. */
    fun onCredentialsUpdated(ctx: Context) {
        // Cancels first, so an early return below (no credentials, no line) leaves nothing
        // scheduled.
        main.removeCallbacks(due)
        val store = SipManager.get(ctx).credentials
        val creds = store.load() ?: return
        if (store.loadLine() == null) return
        // Without refreshAfterMillis, the refresh is due REFRESH_MARGIN_MS before expiry; a time
        // already past gives a negative delay that schedule runs at once.
        val at = creds.refreshAfterMillis ?: (creds.expiresAtMillis - SipCredentials.REFRESH_MARGIN_MS)
        schedule(ctx, at - System.currentTimeMillis())
    }

    private fun schedule(ctx: Context, delayMs: Long) {
        app = ctx.applicationContext
        main.removeCallbacks(due)
        main.postDelayed(due, delayMs.coerceAtLeast(0))
    }

    private fun refresh(ctx: Context) {
        // Read again when due: the line may have been cleared since it was scheduled.
        val line = SipManager.get(ctx).credentials.loadLine() ?: return
        // Debuggable builds pass allowInsecure to the token client.
        val allowInsecure = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        worker.execute {
            val outcome = LineTokenClient.refresh(line, allowInsecure)
            // The result is handled back on the main thread, where scheduling and the stored line
            // are touched.
            main.post { handle(ctx, line, outcome) }
        }
    }

    private fun handle(ctx: Context, line: LineRefresh, outcome: LineRefreshOutcome) {
        val sip = SipManager.get(ctx)
        // A line replaced or dropped meanwhile has its own schedule; this result is stale.
        if (sip.credentials.loadLine() != line) return
        Log.i(TAG, "line refresh: ${outcome.javaClass.simpleName}")
        when (outcome) {
            is LineRefreshOutcome.Fresh -> {
                // Token and expiry the server leaves out keep their previous values; the stored
                // refresh token is passed on unchanged.
                val next = line.copy(
                    token = outcome.lineToken ?: line.token,
                    expiresAtMillis = outcome.lineExpiresAtMillis ?: line.expiresAtMillis,
                )
                sip.setCredentials(outcome.credentials, sip.credentials.refreshToken(), next) { result ->
                    main.post {
                        if (result.isFailure) {
                            Log.w(TAG, "line refresh: save failed")
                            return@post
                        }
                        onCredentialsUpdated(ctx)
                        // Registers only when the line cannot dial yet; a working line keeps its
                        // current registration.
                        if (!sip.canDial) sip.register()
                    }
                }
            }
            is LineRefreshOutcome.RetryLater -> schedule(ctx, outcome.afterMs)
            LineRefreshOutcome.Invalid -> {
                CallNotification.showAlert(ctx, "خط از کار افتاد", "برای دریافت تماس دوباره وارد برنامه شوید.")
                // With the line gone, later refresh and onCredentialsUpdated calls return without
                // scheduling.
                sip.credentials.saveLine(null)
            }
            // Nothing is rescheduled here; refreshing resumes only when credentials are updated
            // again.
            LineRefreshOutcome.UpdateRequired ->
                CallNotification.showAlert(ctx, "به‌روزرسانی لازم است", "برای دریافت تماس، برنامه را به‌روز کنید.")
        }
    }
}
