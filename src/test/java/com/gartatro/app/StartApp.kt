package com.gartatro.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: `mvn -B -q test -Dtest=StartApp` launches MainActivity and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = TestApp.launch().get()
        val dart = TestApp.dart(activity)
        println("MainActivity up (${activity.javaClass.name}, finishing=${activity.isFinishing})")
        for (channel in dart.channels()) println("  channel: $channel")
        // deviceInfo goes through the app_info channel Dart uses, so the printed map is the reply
        // Dart would get.
        println("  deviceInfo: ${dart.call("com.gartatro.app/app_info", "deviceInfo", null).value()}")
    }
}
