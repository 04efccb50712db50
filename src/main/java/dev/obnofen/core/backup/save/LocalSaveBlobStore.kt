/*
 * Declares the store contract for putting, verifying and range-reading content-addressed save
 * blobs, plus a check shared by both Unavailable result types that accepts only storage-level
 * failures.
 */
package dev.obnofen.core.backup.save

interface LocalSaveBlobStore {
    suspend fun put(request: SaveBlobPutRequest): SaveBlobPutResult

    suspend fun verify(blob: SaveBlobDescriptor): SaveBlobVerifyResult

    suspend fun readRange(request: SaveBlobReadRequest): SaveBlobReadResult
}

internal fun requireStorageFailure(reason: SaveBlobStoreFailure) {
    require(
        reason == SaveBlobStoreFailure.STORAGE_UNAVAILABLE ||
            reason == SaveBlobStoreFailure.IO_FAILURE,
    ) {
        "Unavailable save blob access requires a storage-level failure"
    }
}
