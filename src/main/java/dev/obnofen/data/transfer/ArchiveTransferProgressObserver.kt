/*
 * Suspending callback, invoked with each checkpoint that has been stored.
 */
package dev.obnofen.data.transfer

fun interface ArchiveTransferProgressObserver {
    suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint)
}
