/*
 * Serves random-access reads of a captured save file. For each stretch of the request it finds the
 * extent that covers the logical offset and copies the matching blob range into the caller's array
 * through an ExactByteArraySink. A read may cross several extents, and it either fills the whole
 * clamped length or throws IOException.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.save.LocalSaveBlobStore
import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.core.backup.save.SaveBlobRange
import dev.obnofen.core.backup.save.SaveBlobReadRequest
import dev.obnofen.core.backup.save.SaveBlobReadResult
import dev.obnofen.core.backup.save.SaveFile
import java.io.IOException

/** Reads one captured save file back from the local blob ranges of its extents. */
internal class LocalBlobBackedSaveFileSource(
    private val file: SaveFile,
    private val blobs: LocalSaveBlobStore,
) : SaveBlobByteSource {
    override val sizeBytes = file.sizeBytes
    override val sha256 = file.sha256

    override suspend fun read(
        sourceOffsetBytes: Long,
        destination: ByteArray,
        destinationOffset: Int,
        byteCount: Int,
    ): Int {
        require(sourceOffsetBytes >= 0)
        require(destinationOffset >= 0)
        require(byteCount >= 0)
        require(destinationOffset <= destination.size - byteCount)
        if (byteCount == 0) return 0
        // A read at or past the end returns 0 instead of failing.
        if (sourceOffsetBytes >= sizeBytes) return 0
        var logicalOffset = sourceOffsetBytes
        var target = destinationOffset
        val remainingInFile = sizeBytes - sourceOffsetBytes
        // Clamps the read to the end of the file: with size 100, offset 90 and count 30, it reads
        // 10 bytes.
        var remaining = minOf(byteCount.toLong(), remainingInFile).toInt()
        val totalRead = remaining
        while (remaining > 0) {
            // A gap between extents throws here instead of giving a short read.
            val extent = file.extents.firstOrNull { value ->
                logicalOffset >= value.fileOffset &&
                    Math.addExact(value.fileOffset, value.length) > logicalOffset
            } ?: throw IOException("Captured save extent is unavailable")
            val extentOffset = logicalOffset - extent.fileOffset
            // Example: extents cover 0..59 and 60..99, offset is 50 and count is 30. The first
            // chunk is min(30, 60-50)=10, read from blobOffset+10, and then 20 bytes come from the
            // start of the second extent.
            val chunk = minOf(
                remaining.toLong(),
                extent.length - extentOffset,
            ).toInt()
            val sink = ExactByteArraySink(destination, target, chunk.toLong())
            val result = blobs.readRange(
                SaveBlobReadRequest(
                    extent.blob,
                    SaveBlobRange(
                        Math.addExact(extent.blobOffset, extentOffset),
                        chunk.toLong(),
                    ),
                    sink,
                ),
            )
            // The count reported by the store and the sink's own count must both equal the chunk.
            if (
                result !is SaveBlobReadResult.Read ||
                result.writtenBytes != chunk.toLong() ||

                sink.writtenBytes != chunk
            ) {
                throw IOException("Captured save blob is unavailable")
            }
            logicalOffset += chunk.toLong()
            target += chunk
            remaining -= chunk
        }
        return totalRead
    }
}
