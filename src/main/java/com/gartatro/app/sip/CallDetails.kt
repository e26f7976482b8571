package com.gartatro.app.sip

/** Details of one call, exported as a map via [toMap]. */
data class CallDetails(
    /** Local call id. */
    val callId: String,
    val remoteNumber: String,
    val direction: CallDirection,
    /** Server-side call id. */
    val apiCallId: String? = null,
    val callerName: String? = null,
    val summary: String? = null,
    val kind: String? = null,
    val tenantId: String? = null,
) {
    /**
     * Every key is always present; null fields map to null values rather than being left out.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "callId" to callId,
        "remoteNumber" to remoteNumber,
        "direction" to direction.wire,
        "apiCallId" to apiCallId,
        "callerName" to callerName,
        "summary" to summary,
        "kind" to kind,
        "tenantId" to tenantId,
    )

    /**
     * Only the local id and direction are printed, keeping the number, name and summary out of
     * logs.
     */
    override fun toString(): String = "CallDetails($callId, ${direction.wire})"
}
