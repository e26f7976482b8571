package com.gartatro.app.push

import android.util.Log
import com.gartatro.app.sip.SipManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Receives FCM pushes on FCM's background thread. An incoming call gets the line registered so
 * its INVITE can arrive; message, missed-call and system pushes become notifications; anything
 * else is ignored.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        PushSupport.onNewToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["type"] == IncomingCallPush.TYPE) {
            IncomingCallPush.parse(data)?.let { onIncomingCall(it) }
        } else {
            // DataPush.parse takes only its three types.
            DataPush.parse(data)?.let { DataPushNotifier.INSTANCE.show(this, it) }
        }
    }

    private fun onIncomingCall(push: IncomingCallPush) {
        // A push older than its own limit is dropped before any line work starts.
        if (push.isStale(System.currentTimeMillis())) {
            Log.i(TAG, "incoming call push is stale; dropped")
            return
        }
        // Hold FCM's thread (and so the process) until the line answers or the budget runs out.
        val answered = CountDownLatch(1)
        // When keepAlive does not start, there is nothing to wait for, and the thread is released
        // at once.
        if (!SipManager.get(this).keepAlive { answered.countDown() }) return
        // registerWithinSec bounds the wait: a value of 10 blocks this thread for at most 10 s.
        if (!answered.await(push.registerWithinSec.toLong(), TimeUnit.SECONDS)) {
            Log.w(TAG, "line not ready within ${push.registerWithinSec} s")
        }
    }

    private companion object {
        const val TAG = "GartatroPush"
    }
}
