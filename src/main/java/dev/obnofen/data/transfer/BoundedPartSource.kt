/*
 * Presents one part of a larger byte source as a source of its own. Offsets are shifted by
 * sourceOffset and reads are clipped to the part's size. The size and digest come from the
 * descriptor and are not computed from the bytes.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchivePartDescriptor

internal class BoundedPartSource(
    private val source: ArchiveByteSource,
    private val sourceOffset: Long,
    private val descriptor: ArchivePartDescriptor
) : ArchiveByteSource {
    override val sizeBytes = descriptor.sizeBytes
    override val sha256 = descriptor.sha256

    override suspend fun read(
        sourceOffsetBytes: Long,
        destination: ByteArray,
        destinationOffset: Int,
        byteCount: Int
    ): Int {
        if (sourceOffsetBytes >= sizeBytes || byteCount == 0) return 0
        // With size 100, a request of 30 bytes at offset 90 reads only 10 bytes, starting at
        // sourceOffset + 90.
        val bounded = minOf(byteCount.toLong(), sizeBytes - sourceOffsetBytes).toInt()
        return source.read(sourceOffset + sourceOffsetBytes, destination, destinationOffset, bounded)
    }
}
