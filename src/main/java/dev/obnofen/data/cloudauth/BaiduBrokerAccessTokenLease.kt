package dev.obnofen.data.cloudauth

import dev.obnofen.data.baidu.BaiduAccessToken
import dev.obnofen.data.baidu.BaiduAccessTokenLease

/**
 * Product-private broker credential. Only opaque account identity is exposed publicly; the raw token
 * stays module-internal for the credential store and provider contract translation.
 */
class BaiduBrokerAccessTokenLease internal constructor(
    private val accessToken: String,
    val expiresAtEpochMillis: Long,
    val accountOpaqueId: String,
) {
    /**
     * The raw token's only exit, and internal keeps it inside this module.
     */
    internal fun accessTokenForStore(): String = accessToken

    internal fun toProviderLease(): BaiduAccessTokenLease = BaiduAccessTokenLease(
        accessToken = BaiduAccessToken(accessToken, expiresAtEpochMillis),
        accountOpaqueId = accountOpaqueId,
    )

    /**
     * The constant string keeps the token, expiry and account id out of logs.
     */
    override fun toString(): String = "BaiduBrokerAccessTokenLease([REDACTED])"
}
