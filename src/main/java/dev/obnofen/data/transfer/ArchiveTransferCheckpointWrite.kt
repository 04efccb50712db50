/*
 * Four outcomes of writing a checkpoint: stored with the saved checkpoint, a conflict holding a
 * nullable revision, rejected, or unavailable.
 */
package dev.obnofen.data.transfer

sealed interface ArchiveTransferCheckpointWrite {
    data class Stored(val checkpoint: ArchiveObjectTransferCheckpoint) : ArchiveTransferCheckpointWrite
    data class Conflict(private val actualRevision: Long?) : ArchiveTransferCheckpointWrite
    data object Rejected : ArchiveTransferCheckpointWrite
    data object Unavailable : ArchiveTransferCheckpointWrite
}
