package com.gartatro.app.service

/**
 * Outage alerting as a pure state machine (no android.*) so the transition
 * logic is unit-testable on the plain JVM. Input is whether the engine is
 * healthy again (`reset`) plus the current clock.
 *
 * Rules:
 *  - healthy (reset)           -> back to normal; emit CLEAR iff we had alerted.
 *  - not healthy               -> remember when it first failed; emit ALERT once
 *                                 the outage has lasted `thresholdMs`. Further
 *                                 failures while already alerted are silent
 *                                 (the threshold is crossed exactly once).
 */
class WatchdogPolicy(private val thresholdMs: Long = DEFAULT_THRESHOLD_MS) {

    data class State(val downSince: Long? = null, val alerted: Boolean = false)

    enum class Action { NONE, ALERT, CLEAR }

    fun step(state: State, reset: Boolean, nowMs: Long): Pair<State, Action> {
        if (reset) {
            return State() to (if (state.alerted) Action.CLEAR else Action.NONE)
        }
        // The first failing step stamps the outage start; later failing steps keep it, so the
        // duration counts from the first failure.
        val downSince = state.downSince ?: nowMs
        // With 300000 ms and a first failure at 1000, the alert fires at the first step where
        // nowMs is at least 301000; a threshold of zero or less alerts on the first failure.
        if (!state.alerted && nowMs - downSince >= thresholdMs) {
            return State(downSince = downSince, alerted = true) to Action.ALERT
        }
        // Already alerted or still under the threshold: the start time and the alerted flag carry
        // over unchanged.
        return State(downSince = downSince, alerted = state.alerted) to Action.NONE
    }

    companion object {
        /** 5 minutes of continuous outage before an alert. */
        const val DEFAULT_THRESHOLD_MS: Long = 5 * 60 * 1000
    }
}
