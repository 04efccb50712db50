/*
 * Declares a suspending sink that writes byte-array slices at absolute archive offsets, up to a
 * stated maximum.
 */
package dev.obnofen.core.backup.provider

interface ArchiveByteSink {
    val maximumBytes: Long

    suspend fun write(
        offsetBytes: Long,
        bytes: ByteArray,
        offset: Int,
        length: Int
    )
}
