/*
 * Collects one downloaded range into a fixed-length memory buffer through strictly sequential
 * writes, then produces a receipt with the written count and the buffer's SHA-256.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt

internal class BufferedRangeSink(
    private val length: Int
) : ArchiveByteSink {
    var bytes = ByteArray(length)
        private set
    private var written = 0
    val complete: Boolean get() = written == length
    override val maximumBytes = length.toLong()

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int
    ) {
        // Each write must start where the last one ended. Comparing against length - byteCount
        // keeps the bound check free of Int overflow.
        require(destinationOffsetBytes == written.toLong() && byteCount >= 0 && written <= length - byteCount)
        source.copyInto(bytes, written, sourceOffset, sourceOffset + byteCount)
        written += byteCount
    }

    /**
     * The digest covers the whole buffer, including any unwritten tail, while writtenBytes counts
     * only the bytes that arrived.
     */
    fun receipt(range: ArchiveByteRange) = ArchiveRangeDownloadReceipt(
        range = range,
        writtenBytes = written.toLong(),
        rangeSha256 = Sha256Digest.ofBytes(bytes)
    )

    /**
     * After this, receipt hashes an empty array.
     */
    fun discard() { bytes = ByteArray(0) }
}
