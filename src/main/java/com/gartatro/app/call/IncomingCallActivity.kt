/*
 * Shows one ringing call full screen over the lock screen, and turns the Answer and Decline taps
 * into CallCoordinator calls. onCreate and onNewIntent both pass the intent's call id to show.
 * show looks the call up in the coordinator, finishes the activity when the call is unknown, and
 * otherwise rebuilds the whole view. Only onCreate binds the screen to the coordinator, and
 * onDestroy unbinds it. Answer first checks the microphone permission, and a grant arriving in
 * onRequestPermissionsResult runs it again.
 */
package com.gartatro.app.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen incoming call over the lock screen: the caller, the summary or kind, and the
 * Answer and Decline buttons. The coordinator finishes it when the call ends or becomes active.
 */
class IncomingCallActivity : Activity() {

    /** The call this screen shows; the coordinator matches it in finishUi. */
    var callId: String? = null
        private set

    /**
     * Fetched through CallCoordinator.install on every access rather than held in a field.
     */
    private val coordinator: CallCoordinator
        get() = CallCoordinator.install(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any content, so the first frame already shows over the keyguard and turns the
        // screen on.
        IncomingCallWindowFlags.enableShowWhenLocked(this)
        IncomingCallWindowFlags.enableTurnScreenOn(this)
        // An unknown call leaves the activity finishing and never bound, so the coordinator is not
        // given a screen for it.
        if (!show(intent)) return
        coordinator.bindUi(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the call now shown, for any later code that reads intent.
        setIntent(intent)
        // Reuses this screen for the new intent: the view is rebuilt for that call, or the
        // activity finishes if the call is gone; it is not bound again.
        show(intent)
    }

    override fun onDestroy() {
        // Unbinds this instance from the coordinator before the base class tears the activity
        // down.
        coordinator.unbindUi(this)
        super.onDestroy()
    }

    /** Builds the screen for the intent's call; false (and finished) when the call is gone. */
    private fun show(intent: Intent?): Boolean {
        val id = intent?.getStringExtra(CallNotification.EXTRA_CALL_ID)
        val details = id?.let { coordinator.details(it) }
        if (details == null) {
            finish()
            return false
        }
        // Stored before anything can answer, so the buttons and a later permission result act on
        // this call.
        callId = id
        // The notification's Answer action answers at once.
        if (intent.action == CallNotification.ACTION_ANSWER) {
            coordinator.answer(id, fromFullScreen = true)
        }
        val regular = CallTexts.INSTANCE.font(this, "Regular")
        val bold = CallTexts.INSTANCE.font(this, "Bold")
        val title = TextView(this).apply {
            text = CallNotification.title(details)
            textSize = 28f
            typeface = bold
            setTextColor(CallTexts.INK)
            gravity = Gravity.CENTER
        }
        val subtitle = TextView(this).apply {
            // A call without a summary shows its kind's label instead.
            text = details.summary ?: CallTexts.INSTANCE.kindLabel(details.kind)
            textSize = 16f
            typeface = regular
            setTextColor(CallTexts.MUTED)
            gravity = Gravity.CENTER
        }
        // Decline is added to the row before Answer; each click goes through the companion
        // functions, not straight to the coordinator.
        val decline = button("رد", CallTexts.DECLINE, bold) { decline(this) }
        val answer = button("پاسخ", CallTexts.ANSWER, bold) { answer(this) }
        val buttons = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(decline)
            addView(answer)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(CallTexts.BG)
            addView(title)
            addView(subtitle)
            addView(buttons)
        })
        return true
    }

    private fun button(label: String, color: Int, font: android.graphics.Typeface, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            typeface = font
            setTextColor(CallTexts.WHITE)
            setBackgroundColor(color)
            setOnClickListener { onClick() }
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Results for any other request code go to the base class.
        if (requestCode != REQ_MIC) return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant retries answer, which now passes the permission check; a denial or an empty
        // result (an interrupted request) leaves the screen ringing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) answer(this)
    }

    companion object {
        /**
         * Request code that ties the microphone request to its result.
         */
        private const val REQ_MIC = 2018

        /** Answer: asks for the microphone first when it isn't granted. */
        @JvmStatic
        fun answer(activity: IncomingCallActivity): Any {
            // Without a call id there is nothing to answer.
            val id = activity.callId ?: return Unit
            if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The answer waits for onRequestPermissionsResult; the coordinator is not told
                // until then.
                activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                return Unit
            }
            activity.coordinator.answer(id, fromFullScreen = true)
            return Unit
        }

        /** Decline: the coordinator ends the ringing call and finishes this screen. */
        @JvmStatic
        fun decline(activity: IncomingCallActivity): Any {
            // A null call id makes this a no-op.
            activity.callId?.let { activity.coordinator.decline(it) }
            return Unit
        }
    }
}
