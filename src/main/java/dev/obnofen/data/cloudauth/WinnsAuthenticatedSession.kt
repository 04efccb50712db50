/*
 * Holds a validated session's bearer token, ids and expiry; the token is readable only from code
 * in the same module, and toString never prints it.
 */
package dev.obnofen.data.cloudauth

class WinnsAuthenticatedSession(
    private val bearerToken: String,
    val userId: String,
    val deviceId: String,
    val expiresAtEpochMillis: Long,
) {
    init {
        require(BaiduBrokerClient.validBearer(bearerToken))
        require(WINNS_USER_ID.matches(userId) && WINNS_DEVICE_ID.matches(deviceId))
        require(expiresAtEpochMillis > 0L)
    }

    internal fun bearerTokenForStore(): String = bearerToken
    override fun toString(): String = "WinnsAuthenticatedSession([REDACTED])"
}
