/*
 * Forwards transfer checkpoints to the executor's observer and, while a download prefix is set,
 * turns them into root progress for the whole payload.
 */
package dev.obnofen.data.transfer

import kotlin.jvm.internal.Ref

internal class PayloadProgressObserver(
    private val executor: GameArchiveRestoreExecutor,
    private val activeDownloadPrefix: Ref.ObjectRef<Long?>,
    private val totalBytes: Long
) : ArchiveTransferProgressObserver {
    // Failures of either callback are swallowed so they never abort the transfer.
    override suspend fun checkpointStored(checkpoint: ArchiveObjectTransferCheckpoint) {
        executor.runCatching {
            observer.checkpointStored(checkpoint)
        }
        activeDownloadPrefix.element?.let { priorBytes ->
            val total = totalBytes
            // Adds this object's confirmed bytes to the prefix, capped at totalBytes: prefix 300,
            // confirmed 250, total 500 gives 500.
            val current = minOf(total, priorBytes + checkpoint.confirmedBytes)
            executor.runCatching {
                onRootProgress?.invoke(current, total)
            }
        }
    }
}
