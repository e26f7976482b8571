package com.gartatro.app.service

/**
 * What one keep-alive tick does, as a pure decision (no android.*) like [WatchdogPolicy].
 *
 * Rules, in order:
 *  - no credentials, or a call running   -> NONE (the caller is answered with activeCall).
 *  - no live account                     -> REGISTER.
 *  - REGISTERING for [STUCK_MS] or more  -> REBUILD (the transport is taken as stuck).
 *  - live, neither registered nor registering -> REGISTER.
 *  - registered, or registering briefly  -> REFRESH (re-REGISTER the live account).
 */
object KeepAlivePolicy {
    /** About one SIP transaction timeout (32 s): a REGISTER still pending after this is stuck. */
    const val STUCK_MS: Long = 30_000

    enum class Action { NONE, REGISTER, REFRESH, REBUILD }

    fun decide(
        hasCredentials: Boolean,
        activeCall: Boolean,
        live: Boolean,
        registered: Boolean,
        registeringForMs: Long?,
    ): Action = when {
        // Checked first, so a running call never leads to REGISTER or REBUILD.
        !hasCredentials || activeCall -> Action.NONE
        !live -> Action.REGISTER
        // Example: registering for 29_999 ms gives REFRESH; 30_000 ms gives REBUILD.
        registeringForMs != null && registeringForMs >= STUCK_MS -> Action.REBUILD
        !registered && registeringForMs == null -> Action.REGISTER
        else -> Action.REFRESH
    }
}
