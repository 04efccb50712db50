/*
 * Models the four outcomes of checking a stored save blob: verified with its descriptor and check
 * time, missing, corrupt, or unavailable with its store failure.
 */
package dev.obnofen.core.backup.save

sealed interface SaveBlobVerifyResult {
    data class Verified(
        val blob: SaveBlobDescriptor,
        private val verifiedAtEpochMillis: Long
    ) : SaveBlobVerifyResult {
        init {
            require(verifiedAtEpochMillis >= 0L) {
                "Save blob verification timestamp cannot be negative"
            }
        }
    }
    data object Missing : SaveBlobVerifyResult
    data object Corrupt : SaveBlobVerifyResult
    data class Unavailable(private val reason: SaveBlobStoreFailure) : SaveBlobVerifyResult {
        init {
            requireStorageFailure(reason)
        }
    }
}
