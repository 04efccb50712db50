/*
 * Per-slot observer that forwards each checkpoint to the executor's observer, then passes it to
 * emitPipelined along with this slot's index, stored size and a derived publish phase.
 * emitPipelined shares the partial-bytes map and committed totals with other slots under
 * eventLock.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal class PrepareSlotProgressObserver(
    private val scope: CoroutineScope,
    private val index: Int,
    private val item: ArchiveObject,
    private val executor: GameArchivePublishExecutor,
    private val eventLock: Any,
    private val partialByIndex: MutableMap<Int, Long>,
    private val committedStoredBytes: Ref.LongRef,
    private val completedPrefix: Ref.IntRef,
) : ArchiveTransferProgressObserver {
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) {
        // A failing downstream observer is absorbed so pipelined progress is still emitted.
        scope.runCatching { executor.observer.checkpointStored(checkpoint) }
        emitPipelined(
            eventLock,
            partialByIndex,
            committedStoredBytes,
            executor,
            completedPrefix,
            if (checkpoint.phase == ArchiveObjectTransferPhase.VERIFYING || checkpoint.phase == ArchiveObjectTransferPhase.SUCCEEDED) {
                LazyPublishPhase.REMOTE_READBACK
            } else {
                LazyPublishPhase.UPLOADING
            },
            index,
            item.storedSizeBytes,
            checkpoint,
        )
    }
}
