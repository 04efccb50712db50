/*
 * Listing entry whose content tag is canonicalized on construction; md5 is set only when the
 * canonical tag passes isCanonicalMd5, and toString hides all values.
 */
package dev.obnofen.data.baidu

internal class BaiduRemoteEntry(
    val fileId: Long,
    val applicationPath: String,
    val sizeBytes: Long,
    val directory: Boolean,
    providerContentTag: String?,
    val modifiedAtEpochMillis: Long,
) {
    val providerContentTag = providerContentTag?.let(::canonicalProviderContentTag)
    private val md5 = this.providerContentTag?.takeIf(::isCanonicalMd5)

    override fun toString(): String = "BaiduRemoteEntry([REDACTED])"
}
