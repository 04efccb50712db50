/*
 * Progress observer that ignores every stored checkpoint and returns Unit at once.
 */
package dev.obnofen.data.transfer

internal object NoOpArchiveTransferProgressObserver : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) = Unit
}
