/*
 * Holds what is needed to open the browser for a session: its id, authorization URI and expiry,
 * all redacted from toString though public.
 */
package dev.obnofen.data.cloudauth

import java.net.URI

/** Public browser-start metadata for an authorization session. */
class BaiduBrokerAuthorizationSession internal constructor(
    val sessionId: String,
    val authorizationUri: URI,
    val expiresAtEpochMillis: Long,
) {
    override fun toString(): String = "BaiduBrokerAuthorizationSession([REDACTED])"

    override fun equals(other: Any?): Boolean = other is BaiduBrokerAuthorizationSession &&
        sessionId == other.sessionId &&
        authorizationUri == other.authorizationUri &&
        expiresAtEpochMillis == other.expiresAtEpochMillis

    /**
     * Folds the three fields equals compares with a multiplier of 31.
     */
    override fun hashCode(): Int =
        (sessionId.hashCode() * 31 + authorizationUri.hashCode()) * 31 + expiresAtEpochMillis.hashCode()
}
