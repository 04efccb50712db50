package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId

/** Reads and stores per-object transfer checkpoints. */
interface ArchiveTransferCheckpointStore {
    suspend fun read(taskId: TransferTaskId): ArchiveTransferCheckpointRead
    /**
     * expectedRevision is nullable, so a first checkpoint is stored without one.
     */
    suspend fun store(checkpoint: ArchiveObjectTransferCheckpoint, expectedRevision: Long?): ArchiveTransferCheckpointWrite
}
