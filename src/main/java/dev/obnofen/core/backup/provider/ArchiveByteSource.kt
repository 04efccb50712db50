/*
 * Declares a random-access archive byte source with a known size and SHA-256 digest, read through
 * suspending calls into a caller buffer.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.Sha256Digest

interface ArchiveByteSource {
    val sizeBytes: Long
    val sha256: Sha256Digest

    suspend fun read(
        offsetBytes: Long,
        target: ByteArray,
        targetOffset: Int,
        length: Int
    ): Int
}
