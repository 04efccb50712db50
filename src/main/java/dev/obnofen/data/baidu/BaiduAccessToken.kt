package dev.obnofen.data.baidu

/**
 * An expiring credential. Its text is only reachable inside the module and
 * never appears in [toString].
 */
class BaiduAccessToken(
    private val token: String,
    val expiresAtEpochMillis: Long,
) {
    /**
     * Internal, so code outside this module cannot read the raw token.
     */
    internal fun value(): String = token

    override fun toString(): String = "BaiduAccessToken([REDACTED])"
}
