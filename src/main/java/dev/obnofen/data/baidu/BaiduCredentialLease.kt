/*
 * Pairs a token lease with its token; toString prints a fixed redacted text so the token never
 * appears in logs.
 */
package dev.obnofen.data.baidu

class BaiduCredentialLease internal constructor(
    internal val sourceLease: BaiduAccessTokenLease,
    internal val token: BaiduAccessToken,
) {
    val accountOpaqueId: String get() = sourceLease.accountOpaqueId

    override fun toString(): String = "BaiduCredentialLease([REDACTED])"
}
