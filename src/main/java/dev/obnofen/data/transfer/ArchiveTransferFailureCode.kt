/*
 * The reasons a transfer can fail: capability, size, checkpoint, source, destination, remote,
 * integrity, local I/O and provider cases.
 */
package dev.obnofen.data.transfer

enum class ArchiveTransferFailureCode {
    INVALID_CAPABILITY,
    OBJECT_TOO_LARGE,
    CHECKPOINT_UNAVAILABLE,
    CHECKPOINT_CORRUPT,
    CHECKPOINT_CONFLICT,
    CHECKPOINT_MISMATCH,
    SOURCE_CHANGED,
    DESTINATION_CONFLICT,
    DESTINATION_CHANGED,
    REMOTE_CONFLICT,
    REMOTE_CHANGED,
    INTEGRITY_FAILED,
    LOCAL_IO,
    PROVIDER
}
