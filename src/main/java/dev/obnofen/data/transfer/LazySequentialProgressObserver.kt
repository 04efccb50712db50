/*
 * Forwards each stored transfer checkpoint to the executor's observer, its lazy publish events and
 * its root progress callback, reading progress from Ref cells that the caller shares and updates.
 */
package dev.obnofen.data.transfer

import kotlin.jvm.internal.Ref

internal class LazySequentialProgressObserver(
    private val executor: GameArchivePublishExecutor,
    private val publishingMetadata: Ref.BooleanRef,
    private val currentIndex: Ref.IntRef,
    private val confirmedSoFar: Ref.LongRef,
    private val currentObjectSize: Ref.LongRef,
) : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) {
        // Any failure here is swallowed, so a faulty observer cannot abort the upload or skip the
        // steps below.
        runCatching { executor.observer.checkpointStored(checkpoint) }
        if (!publishingMetadata.element) {
            // VERIFYING and SUCCEEDED map to REMOTE_READBACK, and every other phase counts as
            // UPLOADING.
            val phase = if (
                checkpoint.phase == ArchiveObjectTransferPhase.VERIFYING ||
                checkpoint.phase == ArchiveObjectTransferPhase.SUCCEEDED
            ) {
                LazyPublishPhase.REMOTE_READBACK
            } else {
                LazyPublishPhase.UPLOADING
            }
            executor.emitLazy(currentIndex, confirmedSoFar, currentObjectSize, phase, checkpoint)
        }
        runCatching {
            // The totals are clamped to at least 1, so 0 confirmed bytes on object 0 reports (0,
            // 1, 0, 1).
            executor.onRootProgress?.invoke(
                confirmedSoFar.element + checkpoint.confirmedBytes,
                maxOf(confirmedSoFar.element + checkpoint.confirmedBytes, 1L),
                currentIndex.element,
                maxOf(currentIndex.element + 1, 1),
            )
        }
    }
}
