package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId

/** Reads and stores per-object transfer checkpoints. */
interface ArchiveTransferCheckpointStore {
    suspend fun read(taskId: TransferTaskId): ArchiveTransferCheckpointRead
    /**
     * sizeBytes is nullable, so a checkpoint can be stored without a size.
     */
    suspend fun store(checkpoint: ArchiveObjectTransferCheckpoint, sizeBytes: Long?)
}
