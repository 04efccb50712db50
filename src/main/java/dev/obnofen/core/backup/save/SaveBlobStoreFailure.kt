/*
 * Failure reasons that the put and read result types check their arguments against.
 */
package dev.obnofen.core.backup.save

enum class SaveBlobStoreFailure {
    SOURCE_CHANGED,
    INTEGRITY_FAILED,
    INVALID_RANGE,
    STORAGE_UNAVAILABLE,
    IO_FAILURE,
}
