package dev.obnofen.data.baidu

import java.net.URI

/** Located upload endpoint that stays usable until a fixed expiry time. */
internal class BaiduLocatedUploadEndpoint(
    val baseUri: URI,
    private val expiresAtEpochMillis: Long,
    val authority: BaiduLocatedUploadAuthority,
) {
    /**
     * Expiry is exclusive: at exactly expiresAtEpochMillis the endpoint is no longer usable.
     */
    fun usableAt(nowEpochMillis: Long): Boolean = nowEpochMillis < expiresAtEpochMillis

    override fun toString(): String = "BaiduLocatedUploadEndpoint([REDACTED])"
}
