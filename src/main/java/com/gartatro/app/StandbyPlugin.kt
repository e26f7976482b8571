package com.gartatro.app

import android.app.Activity
import android.content.Context
import com.gartatro.app.service.StandbyService
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridge Flutter ↔ [StandbyService] on the [MethodChannel] `com.gartatro.app/standby`:
 * `isEnabled` → Boolean; `setEnabled {enabled}` stores the setting and starts or stops the service.
 */
class StandbyPlugin private constructor(
    activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    /**
     * Holds the application context, not the activity, so the plugin never keeps a finished
     * activity alive.
     */
    private val app: Context = activity.applicationContext
    private val methods = MethodChannel(messenger, METHODS)

    init {
        methods.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isEnabled" -> result.success(StandbyService.isEnabled(app))
            "setEnabled" -> {
                // A missing or non-Boolean "enabled" counts as false, so such a call turns standby
                // off.
                val enabled = call.argument<Boolean>("enabled") ?: false
                StandbyService.setEnabled(app, enabled)
                // Without stored credentials it does not start now; setCredentials starts it later.
                if (enabled) StandbyService.startIfEnabled(app) else StandbyService.stop(app)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /** Releases the channel. */
    fun detach() {
        // After this the channel has no handler here; calls from Dart are no longer answered by
        // this plugin.
        methods.setMethodCallHandler(null)
    }

    companion object {
        const val METHODS = "com.gartatro.app/standby"

        /** Creates the plugin and registers its channel on [messenger]. */
        fun attach(activity: Activity, messenger: BinaryMessenger): StandbyPlugin =
            StandbyPlugin(activity, messenger)
    }
}
