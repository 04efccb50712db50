/*
 * Receives the bytes of a range read; maximumBytes bounds the requested length.
 */
package dev.obnofen.core.backup.save

interface SaveBlobByteSink {
    val maximumBytes: Long

    suspend fun write(
        offsetBytes: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    )
}
