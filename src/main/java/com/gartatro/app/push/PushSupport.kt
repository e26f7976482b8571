package com.gartatro.app.push

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Push state shared by [PushPlugin], MainActivity and the FCM service: the registration token
 * (kept in the app's preferences) and the deep link waiting for Dart (in memory only).
 *
 * Calls arrive from the main thread and from FCM's background thread.
 */
object PushSupport {
    private const val PREFS = "gartatro_push"
    private const val KEY_TOKEN = "fcm_token"

    /** Told each new token; set by [PushPlugin] while Dart is attached. */
    @Volatile var tokenListener: ((String) -> Unit)? = null

    /** Told each offered link; set by [PushPlugin] while Dart is attached. */
    @Volatile var linkListener: ((String) -> Unit)? = null

    /**
     * Guarded by this object's lock; the two listeners are volatile and read outside it.
     */
    private var pendingLink: String? = null

    /** FCM is usable in this process. */
    val available: Boolean
        get() = try {
            // getInstance throws IllegalStateException when Firebase is not initialised in this
            // process.
            FirebaseMessaging.getInstance()
            true
        } catch (_: IllegalStateException) {
            false
        }

    /** Keeps [link] pending until it is taken (a newer one replaces it) and tells the listener. */
    fun offerLink(link: String) {
        synchronized(this) { pendingLink = link }
        // The listener runs after the lock is released, so it may be told a link that was already
        // replaced or taken.
        linkListener?.invoke(link)
    }

    /** Takes the pending link, or null when there is none. */
    @Synchronized
    fun takeLink(): String? = pendingLink.also { pendingLink = null }

    /** Clears the pending link only if it is still [link]; a newer one stays pending. */
    @Synchronized
    fun takeLink(link: String) {
        // Compare and clear: an acknowledgement for an older link never drops a newer one.
        if (pendingLink == link) pendingLink = null
    }

    /** Drops the stored token and the pending link. */
    fun clear(ctx: Context) {
        synchronized(this) { pendingLink = null }
        prefs(ctx).edit().remove(KEY_TOKEN).apply()
    }

    /** Asks FCM for the token; it arrives through [onNewToken]. */
    fun requestToken(ctx: Context) = FcmBridge.requestToken(ctx)

    fun storedToken(ctx: Context): String? = prefs(ctx).getString(KEY_TOKEN, null)

    /** Stores [token] and tells the listener. */
    fun onNewToken(ctx: Context, token: String) {
        // Stored before the listener is told, so storedToken already returns it when no listener
        // is set.
        prefs(ctx).edit().putString(KEY_TOKEN, token).apply()
        tokenListener?.invoke(token)
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
