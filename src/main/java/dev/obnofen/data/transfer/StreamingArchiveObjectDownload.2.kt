package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Returns one hash per unit, or null when the source ends early, runs past the range, or its hash
 * differs from the receipt.
 */
private suspend fun appendVerifiedRange(
    source: ArchiveByteSource,
    target: ResumableArchiveByteTarget,
    range: ArchiveByteRange,
    receipt: ArchiveRangeDownloadReceipt,
    unitBytes: Long,
    whole: MessageDigest,
): List<Sha256Digest>? {
    val copyBuffer = ByteArray(256 * 1024)
    val rangeDigest = MessageDigest.getInstance("SHA-256")
    var unitDigest = MessageDigest.getInstance("SHA-256")
    var copied = 0L
    var unitOffset = 0L
    val units = mutableListOf<Sha256Digest>()
    while (copied < range.lengthBytes) {
        currentCoroutineContext().ensureActive()
        // Reads never cross a unit boundary, so each unit hash covers exactly unitBytes; with 1
        // MiB units a 2.5 MiB range yields units of 1, 1 and 0.5 MiB.
        val limit = minOf(
            copyBuffer.size.toLong(),
            minOf(range.lengthBytes - copied, unitBytes - unitOffset),
        ).toInt()
        val read = source.read(copied, copyBuffer, 0, limit)
        // A zero, negative or oversized read returns null; bytes already written stay in the
        // target.
        if (read !in 1..limit) {
            return null
        }
        target.write(range.offsetBytes + copied, copyBuffer, 0, read)
        rangeDigest.update(copyBuffer, 0, read)
        // whole belongs to the caller and keeps accumulating across calls, so call order decides
        // its final hash.
        whole.update(copyBuffer, 0, read)
        unitDigest.update(copyBuffer, 0, read)
        copied += read.toLong()
        unitOffset += read.toLong()
        // A unit ends at its full size or at the end of the range.
        if (unitOffset == unitBytes || copied == range.lengthBytes) {
            units += Sha256Digest.parse(unitDigest.digest().toLowerHex())
            unitDigest = MessageDigest.getInstance("SHA-256")
            unitOffset = 0L
        }
    }
    // The source must have no bytes past the range, and the range hash must match the receipt.
    return units.takeIf {
        source.read(copied, copyBuffer, 0, 1) == 0 &&
            Sha256Digest.parse(rangeDigest.digest().toLowerHex()) == receipt.rangeSha256
    }
}

private fun streamFailed(
    code: ArchiveTransferFailureCode,
    retryable: Boolean = false,
): StreamingArchiveDownloadResult.Failed =
    StreamingArchiveDownloadResult.Failed(ArchiveTransferFailure(code, retryable))
