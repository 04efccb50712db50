/*
 * Outcome of reading a checkpoint: missing, corrupt, unavailable, or found with the stored
 * checkpoint.
 */
package dev.obnofen.data.transfer

sealed interface ArchiveTransferCheckpointRead {
    data object Missing : ArchiveTransferCheckpointRead

    data object Corrupt : ArchiveTransferCheckpointRead

    data object Unavailable : ArchiveTransferCheckpointRead

    data class Found(val checkpoint: ArchiveObjectTransferCheckpoint) :
        ArchiveTransferCheckpointRead
}
