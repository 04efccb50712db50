package dev.obnofen.data.baidu

/**
 * Binds an access token to an opaque provider account identity. The token is
 * only handed out inside the module and never appears in [toString].
 */
class BaiduAccessTokenLease(
    private val accessToken: BaiduAccessToken,
    val accountOpaqueId: String,
) {
    init {
        // Requires an alphanumeric first character and 8 to 512 characters in total.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,511}").matches(accountOpaqueId)) {
            "Invalid opaque provider account identity"
        }
    }

    val expiresAtEpochMillis: Long
        get() = accessToken.expiresAtEpochMillis

    /**
     * Internal, so only this module receives the token behind the lease.
     */
    internal fun tokenForCredential(): BaiduAccessToken = accessToken

    override fun toString(): String = "BaiduAccessTokenLease([REDACTED])"
}
