/*
 * Forwards each stored checkpoint to the executor's observer, then reports root progress as the
 * checkpoint's confirmed bytes plus bytes already committed.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class MetadataProgressObserver(
    private val scope: CoroutineScope,
    private val eventLock: Any,
    private val executor: GameArchivePublishExecutor,
    private val committedStoredBytes: Ref.LongRef,
    private val completedPrefix: Ref.IntRef,
) : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) {
        // runCatching absorbs a failing downstream observer so root progress is still reported.
        scope.runCatching { executor.observer.checkpointStored(checkpoint) }
        // Reading under eventLock gives a consistent snapshot of the shared committed total.
        val committed = synchronized(eventLock) { committedStoredBytes.element }
        scope.runCatching {
            // Totals are floored at 1, so zero confirmed and zero committed bytes report 0 of 1.
            executor.onRootProgress?.invoke(
                checkpoint.confirmedBytes + committed,
                maxOf(checkpoint.confirmedBytes + committed, 1L),
                completedPrefix.element,
                maxOf(completedPrefix.element, 1),
            )
        }
    }
}
