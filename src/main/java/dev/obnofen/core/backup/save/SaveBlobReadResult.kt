/*
 * Outcome of a range read: bytes written, blob missing, blob corrupt, or storage unavailable.
 */
package dev.obnofen.core.backup.save

import dev.obnofen.core.backup.Sha256Digest

sealed interface SaveBlobReadResult {
    data class Read(
        private val range: SaveBlobRange,
        val writtenBytes: Long,
        private val rangeSha256: Sha256Digest,
    ) : SaveBlobReadResult {
        init {
            // A Read must cover the whole range, so a short write cannot be reported as success.
            require(writtenBytes == range.lengthBytes) {
                "Save blob read did not fill the exact range"
            }
        }
    }

    data object Missing : SaveBlobReadResult

    data object Corrupt : SaveBlobReadResult

    data class Unavailable(private val reason: SaveBlobStoreFailure) : SaveBlobReadResult {
        init {
            requireStorageFailure(reason)
        }
    }
}
