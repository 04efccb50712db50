/*
 * Outcome of a put: stored, already present and verified, rejected, or unavailable.
 */
package dev.obnofen.core.backup.save

sealed interface SaveBlobPutResult {
    data class Stored(val blob: SaveBlobDescriptor) : SaveBlobPutResult

    data class AlreadyPresentVerified(val blob: SaveBlobDescriptor) : SaveBlobPutResult

    /**
     * Rejection is limited to SOURCE_CHANGED or INTEGRITY_FAILED; any other reason throws
     * IllegalArgumentException.
     */
    data class Rejected(private val reason: SaveBlobStoreFailure) : SaveBlobPutResult {
        init {
            require(
                reason == SaveBlobStoreFailure.SOURCE_CHANGED ||
                    reason == SaveBlobStoreFailure.INTEGRITY_FAILED,
            ) {
                "A rejected save blob put requires a source or integrity failure"
            }
        }
    }

    /**
     * Only STORAGE_UNAVAILABLE or IO_FAILURE pass requireStorageFailure.
     */
    data class Unavailable(private val reason: SaveBlobStoreFailure) : SaveBlobPutResult {
        init {
            requireStorageFailure(reason)
        }
    }
}
