package com.gartatro.app.sip

/**
 * What one attempt to talk to the site's token endpoint produced.
 *
 *  - [Fresh]:          new credentials (and possibly a new line token) arrived.
 *  - [RetryLater]:     nothing usable this time; try again after [RetryLater.afterMs].
 *  - [Invalid]:        the line refresh cannot be used as it is.
 *  - [UpdateRequired]: the site requires a newer app.
 */
sealed interface LineRefreshOutcome {
    /**
     * lineToken and lineExpiresAtMillis are null when the response carried none.
     */
    data class Fresh(
        val credentials: SipCredentials,
        val lineToken: String?,
        val lineExpiresAtMillis: Long?
    ) : LineRefreshOutcome

    /**
     * Delay in milliseconds; the client's own fallback is 5 minutes (300000).
     */
    data class RetryLater(val afterMs: Long) : LineRefreshOutcome
    data object Invalid : LineRefreshOutcome
    data object UpdateRequired : LineRefreshOutcome
}
