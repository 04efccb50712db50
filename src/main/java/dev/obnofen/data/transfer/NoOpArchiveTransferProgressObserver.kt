/*
 * Observer that discards every checkpoint, for callers needing no progress reporting.
 */
package dev.obnofen.data.transfer

internal object NoOpArchiveTransferProgressObserver : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) {
        // Checkpoints are ignored.
    }
}
