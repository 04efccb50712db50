/*
 * Sizes, counts and checksum algorithms that bound a multipart upload.
 */
package dev.obnofen.data.transfer

internal data class UploadLimits(
    val minimumPartBytes: Long,
    val partBytes: Long,
    val partCount: Int,
    val rangeBytes: Long,
    val checksums: Set<dev.obnofen.core.backup.provider.ProviderChecksumAlgorithm>,
)
