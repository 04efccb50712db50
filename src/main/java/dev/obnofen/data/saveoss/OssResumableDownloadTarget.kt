/*
 * Abstracts local storage that a download resumes into: its current size, truncation, positioned
 * reads and writes, and a flush.
 */
package dev.obnofen.data.saveoss

internal interface OssResumableDownloadTarget {
    suspend fun sizeBytes(): Long

    suspend fun truncate(sizeBytes: Long)

    suspend fun write(
        position: Long,
        bytes: ByteArray,
        offset: Int,
        length: Int,
    )

    suspend fun read(
        position: Long,
        bytes: ByteArray,
        offset: Int,
        length: Int,
    ): Int

    suspend fun flush()
}
