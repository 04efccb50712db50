/*
 * Serves reads from a private copy of a non-empty byte array. The size and SHA-256 are fixed at
 * construction, so later changes to the caller's array have no effect.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteSource

internal class ByteArrayArchiveSource(bytes: ByteArray) : ArchiveByteSource {
    private val content = bytes.copyOf()
    override val sizeBytes = content.size.toLong()
    override val sha256 = Sha256Digest.ofBytes(content)

    init { require(content.isNotEmpty()) }

    override suspend fun read(
        sourceOffsetBytes: Long,
        destination: ByteArray,
        destinationOffset: Int,
        byteCount: Int
    ): Int {
        if (sourceOffsetBytes >= content.size || byteCount == 0) return 0
        val start = sourceOffsetBytes.toInt()
        // With 10 bytes, a request of 5 bytes at offset 8 copies 2 bytes and returns 2.
        val count = minOf(byteCount, content.size - start)
        content.copyInto(destination, destinationOffset, start, start + count)
        return count
    }
}
