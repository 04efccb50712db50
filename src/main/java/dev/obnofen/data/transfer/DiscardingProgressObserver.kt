/*
 * A progress observer that ignores every stored transfer checkpoint notification.
 */
package dev.obnofen.data.transfer

private object DiscardingProgressObserver : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) = Unit
}
