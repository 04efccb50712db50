package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.Sha256Digest
import java.io.IOException

/**
 * SaveBlobPutRequest requires sizeBytes and sha256 to equal its descriptor's. read returns the
 * number of bytes copied, 0 at the end of the source.
 */
interface SaveBlobByteSource {
    val sizeBytes: Long

    val sha256: Sha256Digest

    @Throws(IOException::class)
    suspend fun read(
        offsetBytes: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int
}
