/*
 * Holds the cancellation outcome for one session; the session id stays private and out of toString
 * yet still takes part in equality.
 */
package dev.obnofen.data.cloudauth

/** Public cancellation result for a resolved authorization session. */
class BaiduBrokerAuthorizationCancellation internal constructor(
    private val sessionId: String,
    val status: BaiduBrokerCancellationStatus,
) {
    override fun toString(): String = "BaiduBrokerAuthorizationCancellation([REDACTED])"

    override fun equals(other: Any?): Boolean = other is BaiduBrokerAuthorizationCancellation &&
        sessionId == other.sessionId &&
        status == other.status

    /**
     * Combines the fields equals compares, keeping hashCode consistent with it.
     */
    override fun hashCode(): Int = sessionId.hashCode() * 31 + status.hashCode()
}
