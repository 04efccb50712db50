/*
 * Records a completed byte-range download together with its SHA-256 digest, and rejects any
 * receipt whose written byte count differs from the range's length.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.Sha256Digest

data class ArchiveRangeDownloadReceipt(
    val range: ArchiveByteRange,
    val writtenBytes: Long,
    val rangeSha256: Sha256Digest,
) {
    init {
        require(writtenBytes == range.lengthBytes) {
            "Range download did not write the exact requested length"
        }
    }
}
