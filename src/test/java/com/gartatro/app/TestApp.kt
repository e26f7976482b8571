package com.gartatro.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.gartatro.app.call.CallCoordinator
import com.gartatro.app.service.StandbyService
import com.gartatro.app.sip.SipManager
import io.flutter.plugin.common.DartSide
import keystore.AndroidKeyStoreProvider
import org.pjsip.pjsua2.FarEnd
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelecomManager

/** Shared test plumbing: a fresh process state, waiting for every thread, and the app's start. */
object TestApp {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Robolectric gives each test a new Application; the app's singletons and the far side start over. */
    fun reset() {
        AndroidKeyStoreProvider.install()
        FarEnd.reset()
        for ((cls, field) in listOf(SipManager::class.java to "instance", CallCoordinator::class.java to "instance",
            StandbyService::class.java to "running", StandbyService::class.java to "inCall")) {
            // These statics outlive one test's Application, so each is cleared by reflection:
            // inCall goes back to false, the rest to null.
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "inCall") false else null)
        }
    }

    /** Runs the pjsip thread, SipManager's worker and the main looper until all are quiet. */
    fun settle() {
        // At most 50 rounds. If the threads never go quiet it returns anyway, and the test's own
        // asserts catch that.
        repeat(50) {
            FarEnd.settle()
            val loopers = ShadowLooper.getAllLoopers()
            // The first round always idles once, so work queued before the call has run before
            // quiet can count.
            if (it > 0 && loopers.all { shadowOf(it).isIdle }) {
                FarEnd.settle() // a worker task may have handed pjsip work just before the check
                if (loopers.all { shadowOf(it).isIdle }) return
            }
            // Background loopers run before main, so what they post to main is drained in the same
            // round.
            for (looper in loopers) if (looper != Looper.getMainLooper()) shadowOf(looper).idle()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** MainActivity as Android launches it: the launcher intent, through resume. */
    fun launch(): ActivityController<MainActivity> {
        reset()
        // Fails here if the manifest declares no launcher activity.
        val intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Dart's side of the engine that MainActivity configured. */
    fun dart(activity: MainActivity): DartSide = DartSide.of(activity.flutterEngine.dartExecutor.binaryMessenger)
}

/** Telecom as a device has it: incoming calls permitted (Robolectric's TelecomManager always says no). */
@Implements(TelecomManager::class)
class PermittingTelecom : ShadowTelecomManager() {
    @Implementation fun isIncomingCallPermitted(handle: PhoneAccountHandle?) = true
}
