/*
 * Equality spans all six fields, so a changed version, size or tag gives a new cache key.
 */
package dev.obnofen.data.baidu

data class BaiduArchiveRangeIdentity(
    val accountOpaqueId: String,
    private val objectKey: String,
    private val version: String,
    private val fileId: Long,
    private val sizeBytes: Long,
    private val contentTag: String?,
) {
    override fun toString(): String = "BaiduArchiveRangeIdentity([REDACTED])"
}
