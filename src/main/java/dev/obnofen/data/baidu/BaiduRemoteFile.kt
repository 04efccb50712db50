/*
 * File record whose content tag is canonicalized on construction, with a public md5 set only when
 * that tag passes isCanonicalMd5; toString hides all values.
 */
package dev.obnofen.data.baidu

internal class BaiduRemoteFile(
    val fileId: Long,
    val applicationPath: String,
    val sizeBytes: Long,
    providerContentTag: String?,
    val modifiedAtEpochMillis: Long,
    val downloadLink: String?,
) {
    val providerContentTag = providerContentTag?.let(::canonicalProviderContentTag)
    val md5 = this.providerContentTag?.takeIf(::isCanonicalMd5)

    override fun toString(): String = "BaiduRemoteFile([REDACTED])"
}
