/*
 * In-memory doubles for the OSS tests: a fixed-byte upload source and a growable download target
 * that can be truncated and read back for resume checks. Both return 0 when reading at or past the
 * end and return fewer bytes than asked near the end.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobByteSource

/** Serves fixed bytes as an upload source. */
class ByteArraySource(private val bytes: ByteArray) : SaveBlobByteSource {
    override val sizeBytes: Long = bytes.size.toLong()
    /**
     * The digest is computed once, at construction, from the held bytes.
     */
    override val sha256: Sha256Digest = Sha256Digest.ofBytes(bytes)

    override suspend fun read(offsetBytes: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        if (offsetBytes >= bytes.size) return 0
        // The count is clipped to what remains. For example, offset 131,072 with length 65,536
        // over 150,000 bytes returns 18,928.
        val count = minOf(length, bytes.size - offsetBytes.toInt())
        bytes.copyInto(buffer, offset, offsetBytes.toInt(), offsetBytes.toInt() + count)
        return count
    }
}

/** A resumable download target held in memory. */
internal class MemoryTarget(initial: ByteArray = ByteArray(0)) : OssResumableDownloadTarget {
    var bytes: ByteArray = initial

    override suspend fun sizeBytes(): Long = bytes.size.toLong()

    override suspend fun truncate(sizeBytes: Long) {
        // copyOf drops bytes past sizeBytes, or pads with zeros if sizeBytes is larger.
        bytes = bytes.copyOf(sizeBytes.toInt())
    }

    override suspend fun write(position: Long, bytes: ByteArray, offset: Int, length: Int) {
        val end = position.toInt() + length
        // A write that ends past the current size grows the array first, so any gap before
        // position is zero-filled.
        if (end > this.bytes.size) this.bytes = this.bytes.copyOf(end)
        bytes.copyInto(this.bytes, position.toInt(), offset, offset + length)
    }

    override suspend fun read(position: Long, bytes: ByteArray, offset: Int, length: Int): Int {
        if (position >= this.bytes.size) return 0
        val count = minOf(length, this.bytes.size - position.toInt())
        this.bytes.copyInto(bytes, offset, position.toInt(), position.toInt() + count)
        return count
    }

    /**
     * Writes land directly in the array, so there is nothing to flush.
     */
    override suspend fun flush() = Unit
}
