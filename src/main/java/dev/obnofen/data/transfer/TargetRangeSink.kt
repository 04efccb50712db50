/*
 * Writes one byte range of an archive into a shared resumable target at a fixed offset, hashing
 * the range alone and feeding the caller's whole-archive digest. Writes must arrive in order with
 * no gaps.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import java.security.MessageDigest

internal class TargetRangeSink(
    private val target: ResumableArchiveByteTarget,
    private val targetOffset: Long,
    override val maximumBytes: Long,
    private val whole: MessageDigest,
) : ArchiveByteSink {
    private var written = 0L
    private val range = MessageDigest.getInstance("SHA-256")
    val complete: Boolean get() = written == maximumBytes

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) {
        // Offsets are relative to the range: with targetOffset 1000, a 200-byte write at 0 lands
        // at 1000, and the next write must start at 200.
        require(destinationOffsetBytes == written && byteCount >= 0 && written + byteCount <= maximumBytes)
        // The target is written first, so if it throws, neither digest nor the count advances.
        target.write(targetOffset + destinationOffsetBytes, source, sourceOffset, byteCount)
        range.update(source, sourceOffset, byteCount)
        whole.update(source, sourceOffset, byteCount)
        written += byteCount
    }

    /**
     * Calling range.digest() also resets that hasher.
     */
    fun receipt(requested: ArchiveByteRange): ArchiveRangeDownloadReceipt = ArchiveRangeDownloadReceipt(
        requested,
        written,
        Sha256Digest.parse(range.digest().toLowerHex()),
    )
}
