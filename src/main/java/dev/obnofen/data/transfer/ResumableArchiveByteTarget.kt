/*
 * Position-based byte storage for resumable downloads, supporting reads, writes, truncation and
 * flush, labelled by a staging identity string.
 */
package dev.obnofen.data.transfer

interface ResumableArchiveByteTarget {
    val stagingIdentity: String

    suspend fun sizeBytes(): Long

    suspend fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int

    suspend fun truncate(sizeBytes: Long)

    suspend fun write(position: Long, bytes: ByteArray, offset: Int, length: Int)

    suspend fun flush()
}
