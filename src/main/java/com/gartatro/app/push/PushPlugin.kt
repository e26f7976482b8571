package com.gartatro.app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * MethodChannel bridge between [PushSupport] and Dart.
 *
 *   - `takeLaunchLink`  Dart -> native: take the pending deep link (null
 *                       when there is none).
 *   - `clear`           Dart -> native: clear the stored push state.
 *   - `status`          Dart -> native: read token availability (+any
 *                       persisted token).
 *   - `tokenChanged`    native -> Dart: a registration token is available.
 *   - `openLink`        native -> Dart: a deep link to route.
 */
class PushPlugin private constructor(context: Context, messenger: BinaryMessenger) :
    MethodCallHandler {

    /**
     * The application context is held so the plugin never retains an activity.
     */
    private val app: Context = context.applicationContext
    private val channel = MethodChannel(messenger, CHANNEL)
    private val main = Handler(Looper.getMainLooper())

    init {
        channel.setMethodCallHandler(this)
        // Forward token refreshes and links to Dart on the main thread.
        PushSupport.tokenListener = { token -> onTokenReceived(this, token) }
        // Callbacks can arrive off the main thread; Flutter channel calls must run on the platform
        // thread, hence the post.
        PushSupport.linkListener = { link -> onLinkReceived(this, link) }
    }

    private fun sendToken(token: String) {
        channel.invokeMethod("tokenChanged", mapOf("token" to token))
    }

    private fun sendLink(link: String) {
        // Clear the native pending link only once Dart has
        // acknowledged it; otherwise takeLaunchLink still returns it.
        channel.invokeMethod(
            "openLink",
            mapOf("link" to link),
            object : Result {
                override fun success(received: Any?) {
                    // Only the acknowledged link is taken, so a newer pending link set
                    // meanwhile is kept for takeLaunchLink.
                    PushSupport.takeLink(link)
                }
                // On error or a missing handler the link stays pending and Dart can still
                // fetch it through takeLaunchLink.
                override fun error(code: String, msg: String?, details: Any?) {}
                override fun notImplemented() {}
            }
        )
    }

    /**
     * Clears the shared static listeners so the singleton no longer posts to a dead channel.
     */
    fun detach() {
        channel.setMethodCallHandler(null)
        PushSupport.tokenListener = null
        PushSupport.linkListener = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "takeLaunchLink" -> result.success(PushSupport.takeLink())
            "clear" -> {
                PushSupport.clear(app)
                result.success(null)
            }
            "status" -> {
                // A token request is started as a side effect, but the reply reports only the
                // token already stored; a fresh one arrives later through tokenChanged.
                val available = PushSupport.available
                if (available) PushSupport.requestToken(app)
                result.success(
                    mapOf(
                        "available" to available,
                        "token" to PushSupport.storedToken(app)
                    )
                )
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        const val CHANNEL = "com.gartatro.app/push"

        // Entry points for the listeners and the Java task classes.
        @JvmStatic fun onTokenReceived(p: PushPlugin, token: String): Any = p.main.post { notifyTokenChanged(p, token) }
        @JvmStatic fun onLinkReceived(p: PushPlugin, link: String): Any = p.main.post { notifyLinkOpened(p, link) }
        @JvmStatic fun notifyTokenChanged(p: PushPlugin, token: String) = p.sendToken(token)
        @JvmStatic fun notifyLinkOpened(p: PushPlugin, link: String) = p.sendLink(link)

        fun attach(context: Context, messenger: BinaryMessenger): PushPlugin =
            PushPlugin(context, messenger)
    }
}
