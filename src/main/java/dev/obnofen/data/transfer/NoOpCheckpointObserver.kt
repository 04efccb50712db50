/*
 * A checkpoint observer that accepts each stored checkpoint and ignores it.
 */
package dev.obnofen.data.transfer

private object NoOpCheckpointObserver : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) = Unit
}
