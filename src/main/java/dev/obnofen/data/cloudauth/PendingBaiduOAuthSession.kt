/*
 * Pending OAuth session whose init rejects malformed ids or a non-positive expiry, and whose
 * toString hides every field.
 */
package dev.obnofen.data.cloudauth

data class PendingBaiduOAuthSession(
    val sessionId: String,
    val expiresAtEpochMillis: Long,
    val expectedAccountOpaqueId: String?
) {
    init {
        require(BaiduBrokerClient.SESSION_ID.matches(sessionId))
        require(expiresAtEpochMillis > 0L)
        // A null expected account skips the pattern check.
        expectedAccountOpaqueId?.let { require(BaiduBrokerClient.ACCOUNT_OPAQUE_ID.matches(it)) }
    }

    override fun toString(): String = "PendingBaiduOAuthSession([REDACTED])"
}
